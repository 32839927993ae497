package com.mitator.udfs.spark3

import java.sql.Timestamp
import kotlin.math.max
import kotlin.math.min

fun <T> MutableList<T>.fixedSizeInsertItem(
    insertionPoint: Int,
    value: T,
    maxSize: Int,
    keep_last_items: Boolean = true
) {
    if (keep_last_items && this.size == maxSize) {
        this.removeFirst()
        this.add(insertionPoint - 1, value)
    } else if (!keep_last_items && this.size == maxSize) {
        this.removeLast()
        this.add(insertionPoint, value)
    } else {
        this.add(insertionPoint, value)
    }
}

fun <T> MutableList<T>.fixedSizeBumpItem(oldPos: Int, newPos: Int, value: T) {
    if (oldPos == newPos) {
        this[oldPos] = value
    } else if(oldPos < newPos) {
        this.removeAt(oldPos)
        this.add(newPos - 1, value)
    } else {
        this.removeAt(oldPos)
        this.add(newPos, value)
    }
}

fun <T> LinkedHashSet<T>.concatDistinct(
    other: LinkedHashSet<T>,
    n: Int,
    keep_last_items: Boolean
): LinkedHashSet<T> {
    if (keep_last_items && (other.size == n || this.isEmpty())) {
        return other
    } else if (!keep_last_items && (this.size == n || other.isEmpty())) {
        return this
    } else if (keep_last_items) {
        this.removeIf { o -> other.contains(o) } // remove values from this set that are in 'other'
        val numToRemove = max(this.size + other.size - n, 0)
        val iterator = this.iterator()
        for (i in 0.until(numToRemove)) {
            iterator.next()
            iterator.remove()
        }
        this.addAll(other)
        return this
    } else {
        other.removeIf { o -> this.contains(o) } // remove values from 'other' that are in this set
        val numToAdd = min(n - this.size, other.size)
        val iterator = other.iterator()
        for (i in 0.until(numToAdd)) {
            this.add(iterator.next())
        }
        return this
    } 
}

fun <T> fixedSizeMergeList(
  leftTs: List<Timestamp>,
  left: List<T>,
  rightTs: List<Timestamp>,
  right: List<T>,
  n: Int,
  distinct: Boolean = true,
  keepLastItems: Boolean = true
): List<Pair<Timestamp, T>> {
  require(leftTs.size == left.size)
  require(rightTs.size == right.size)
  var sortedItems = leftTs.zip(left) + rightTs.zip(right)
  sortedItems = sortedItems.toMutableList()
  sortedItems.sortWith(compareBy { it.first })
  if (distinct) {
    val uniqueSet = LinkedHashSet<T>()
    if (!keepLastItems) {
      val itemItr = sortedItems.listIterator()
      while (itemItr.hasNext()) {
        val tempVal = itemItr.next().second
        if (uniqueSet.contains(tempVal)) {
          itemItr.remove()
        } else {
          uniqueSet.add(tempVal)
        }
      }
    } else {
      val itemItr = sortedItems.listIterator(sortedItems.size)
      while (itemItr.hasPrevious()) {
        val tempVal = itemItr.previous().second
        if (uniqueSet.contains(tempVal)) {
          itemItr.remove()
        } else {
          uniqueSet.add(tempVal)
        }
      }
    }
  }
  val startIndex: Int
  val endIndex: Int
  if (keepLastItems) {
    endIndex = sortedItems.size
    startIndex = if (endIndex - n < 0) 0 else endIndex - n
  } else {
    startIndex = 0
    endIndex = if (n > sortedItems.size) sortedItems.size else n
  }
  return sortedItems.subList(startIndex, endIndex)
}

fun<T> fixedSizeUpdateList(
    tsList: MutableList<Timestamp>,
    valList: MutableList<T>,
    newTs: Timestamp,
    newVal: T,
    n: Int,
    distinct: Boolean = true,
    keep_last_items: Boolean
) : Pair<List<Timestamp>, List<T>>? {
    if (keep_last_items && tsList.size == n && tsList[0] >= newTs) {
        return null
    } else if (!keep_last_items && tsList.size == n && tsList[n - 1] <= newTs) {
        return null
    }
    val searchIndex = tsList.binarySearch(newTs)
    // a negative result encodes the insertion point as (-insertionPoint - 1)
    val insertionPoint = if (searchIndex < 0) -searchIndex - 1 else searchIndex
    val valIndex = if (distinct) valList.indexOf(newVal) else -1
    if (valIndex != -1) {
        // the new value is already in the list
        if ((keep_last_items && insertionPoint >= valIndex) || (!keep_last_items && insertionPoint <= valIndex)) {
            tsList.fixedSizeBumpItem(valIndex, insertionPoint, newTs)
            valList.fixedSizeBumpItem(valIndex, insertionPoint, newVal)
            return Pair(tsList, valList)
        }
        return null
    } else {
        tsList.fixedSizeInsertItem(insertionPoint, newTs, n, keep_last_items)
        valList.fixedSizeInsertItem(insertionPoint, newVal, n, keep_last_items)
        return Pair(tsList, valList)
    }
}
