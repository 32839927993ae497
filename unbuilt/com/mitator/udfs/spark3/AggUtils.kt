/*
 * Helpers that keep ordered collections within a fixed size n. fixedSizeUpdateList inserts one
 * timestamped value into parallel sorted lists through fixedSizeInsertItem and fixedSizeBumpItem,
 * which mutate in place and must get the same positions for both lists. fixedSizeMergeList and
 * concatDistinct combine two collections, and a flag picks whether the last items or the first
 * items are kept.
 */
package com.mitator.udfs.spark3

import java.sql.Timestamp
import kotlin.math.max
import kotlin.math.min

fun <T> MutableList<T>.fixedSizeInsertItem(insertionPoint: Int, value: T, maxSize: Int, keep_last_items: Boolean = true) {
    // When full and keeping last items, dropping the head shifts indices left, hence
    // insertionPoint - 1; e.g. [a,b,c], max 3, insert x at 2 gives [b,x,c].
    if (keep_last_items && size == maxSize) {
        this.removeFirst()
        this.add(insertionPoint - 1, value)
    } else if (!keep_last_items && size == maxSize) {
        this.removeLast()
        this.add(insertionPoint, value)
    } else {
        this.add(insertionPoint, value)
    }
}

fun <T> MutableList<T>.fixedSizeBumpItem(oldPos: Int, newPos: Int, value: T) {
    if (oldPos == newPos) {
        this.set(oldPos, value)
    } else if (oldPos < newPos) {
        this.removeAt(oldPos)
        this.add(newPos - 1, value)
    } else {
        this.removeAt(oldPos)
        this.add(newPos, value)
    }
}

fun <T> LinkedHashSet<T>.concatDistinct(other: LinkedHashSet<T>, n: Int, keep_last_items: Boolean): LinkedHashSet<T> {
    // An empty left side, or a right side already holding n items, returns the right set object
    // itself.
    if (keep_last_items && (other.size == n || this.isEmpty())) {
        return other
    }
    // When keeping first items, left entries win: matching right entries are removed from other,
    // which mutates it, then the first n - size remaining are appended.
    if (!keep_last_items && this.size != n && !other.isEmpty()) {
        other.removeIf { this.contains(it) }
        val numToAdd = min(n - this.size, other.size)
        val setIterator = other.iterator()
        repeat(numToAdd) {
            this.add(setIterator.next())
        }
        return this
    }
    if (keep_last_items) {
        // Duplicates leave the left side so they take their right-side position, then the oldest
        // are evicted; e.g. n=3, {a,b,c} + {c,d} gives {b,c,d}.
        this.removeIf { other.contains(it) }
        val numToRemove = max(this.size + other.size - n, 0)
        val setIterator = this.iterator()
        repeat(numToRemove) { setIterator.next(); setIterator.remove() }
        this.addAll(other)
        return this
    }
    return this
}

fun <T> fixedSizeMergeList(leftTs: List<Timestamp>, left: List<T>, rightTs: List<Timestamp>, right: List<T>, n: Int, distinct: Boolean, keepLastItems: Boolean = true): List<Pair<Timestamp, T>> {
    require(leftTs.size == left.size)
    require(rightTs.size == right.size)
    // sortBy is stable, so on equal timestamps left items stay ahead of right ones.
    var sortedItems = (leftTs zip left) + (rightTs zip right)
    sortedItems = sortedItems.toMutableList()
    sortedItems.sortBy { it.first }

    if (distinct) {
        val uniqueSet = mutableSetOf<T>()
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
            // The backward scan keeps each value's latest occurrence; the forward scan keeps its
            // earliest.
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

    // e.g. 5 items, n=3: keeping last items takes indices 2 until 5, and keeping first items takes
    // 0 until 3.
    val (startIndex: Int, endIndex: Int) =
        if (keepLastItems) {
            val endIndex = sortedItems.size
            Pair(if (endIndex - n < 0) 0 else endIndex - n, endIndex)
        } else {
            Pair(0, if (n > sortedItems.size) sortedItems.size else n)
        }
    return sortedItems.subList(startIndex, endIndex)
}

fun <T> fixedSizeUpdateList(tsList: MutableList<Timestamp>, valList: MutableList<T>, newTs: Timestamp, newVal: T, n: Int, distinct: Boolean, keep_last_items: Boolean): Pair<List<Timestamp>, List<T>>? {
    // A full list returns null for a timestamp that is not newer than its oldest entry, or not
    // older than its newest entry when keeping first items.
    if (keep_last_items && tsList.size == n && tsList[0] >= newTs) {
        return null
    }
    if (!keep_last_items && tsList.size == n && tsList[n - 1] <= newTs) {
        return null
    }
    val index = tsList.binarySearch(newTs)
    // A missing key yields -(insertionPoint)-1, e.g. -3 maps to 2.
    val insertionPoint = if (index < 0) { -index - 1 } else { index }
    val valIndex = if (distinct) { valList.indexOf(newVal) } else { -1 }
    if (valIndex != -1) {
        // value already exists and distinct is true
        val result =
            if (keep_last_items && insertionPoint > valIndex || !keep_last_items && insertionPoint <= valIndex) {
                // condition satisfied, we need to update [ts|vals]List
                tsList.fixedSizeBumpItem(valIndex, insertionPoint, newTs)
                valList.fixedSizeBumpItem(valIndex, insertionPoint, newVal)
                val result = Pair(tsList, valList)
                result
            } else {
                // condition not satisfied, do nothing
                null
            }
        return result
    } else {
        tsList.fixedSizeInsertItem(insertionPoint, newTs, n, keep_last_items)
        valList.fixedSizeInsertItem(insertionPoint, newVal, n, keep_last_items)
        return Pair(tsList, valList)
    }
}

fun hllAlpha(numRegisters: Int): Double {
    // Register counts 16, 32 and 64 have fixed values, and other counts use the formula; e.g. 128
    // gives 0.7213 / 1.00843 ≈ 0.7153.
    return when (numRegisters) {
        16 -> 0.673
        32 -> 0.697
        64 -> 0.709
        else -> 0.7213 / (1 + 1.079 / numRegisters)
    }
}
