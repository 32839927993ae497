/*
 * Keeps paired timestamp and value lists ordered by timestamp and capped at n entries, for first-N
 * and last-N aggregation, and supplies a HyperLogLog constant. fixedSizeUpdateList adds one row by
 * binary-searching the timestamps, then moves an existing value with fixedSizeBumpItem or inserts
 * with fixedSizeInsertItem, applying each helper to both lists so positions stay aligned.
 * fixedSizeMergeList combines two buffers by sorting, optional deduplication and slicing, and the
 * keep-last flag decides whether the newest or oldest entries survive.
 */
package com.mitator.udfs.spark3

import java.sql.Timestamp

/**
 * A full list drops one entry first: with keep_last_items the first, which shifts the target left
 * to insertionPoint - 1, otherwise the last. E.g. full [a,b,c], insert x at 2 keeping last gives
 * [b,x,c].
 */
fun <T> MutableList<T>.fixedSizeInsertItem(
    insertionPoint: Int,
    value: T,
    maxSize: Int,
    keep_last_items: Boolean = true
) {
    when {
        keep_last_items && this.size == maxSize -> {
            this.removeFirst()
            this.add(insertionPoint - 1, value)
        }
        !keep_last_items && this.size == maxSize -> {
            this.removeLast()
            this.add(insertionPoint, value)
        }
        else -> this.add(insertionPoint, value)
    }
}

/**
 * Moves an entry without changing size; newPos is an insertion point taken before removal, so a
 * forward move lands at newPos - 1. E.g. [a,b,c], moving a from 0 to 2 gives [b,a,c].
 */
fun <T> MutableList<T>.fixedSizeBumpItem(
    oldPos: Int,
    newPos: Int,
    value: T
) {
    when {
        oldPos == newPos -> this.set(oldPos, value)
        oldPos < newPos -> {
            this.removeAt(oldPos)
            this.add(newPos - 1, value)
        }
        else -> {
            this.removeAt(oldPos)
            this.add(newPos, value)
        }
    }
}

/**
 * Mutates the receiver, and in the keep-first branch also other; the result may be a subList view
 * of the receiver, and duplicates are dropped from the side that would be cut.
 */
fun <T> MutableList<T>.concatDistinct(
    other: MutableList<T>,
    n: Int,
    keep_last_items: Boolean
): List<T> {
    val startIndex: Int
    val endIndex: Int
    return when {
        keep_last_items && (other.size == n || this.isEmpty()) -> other
        !keep_last_items && (this.size == n || other.isEmpty()) -> this
        keep_last_items -> {
            val otherSet = other.toSet()
            this.removeIf { otherSet.contains(it) }
            this.addAll(other)
            endIndex = this.size
            startIndex = if (endIndex - n < 0) 0 else endIndex - n
            this.subList(startIndex, endIndex)
        }
        else -> {
            val thisSet = this.toSet()
            other.removeIf { thisSet.contains(it) }
            this.addAll(other)
            startIndex = 0
            endIndex = if (n > this.size) this.size else n
            this.subList(startIndex, endIndex)
        }
    }
}

/**
 * Deduplication scans from the end being kept, so each value keeps its latest copy (keep-last) or
 * earliest copy (keep-first). E.g. n = 2, keep-last, 1:a, 2:b, 3:a gives 2:b, 3:a.
 */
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

    val sortedItems = mutableListOf<Pair<Timestamp, T>>()
    sortedItems.addAll(leftTs.zip(left))
    sortedItems.addAll(rightTs.zip(right))

    sortedItems.sortBy { it.first }

    if (distinct) {
        var tempVal: T? = null
        val uniqueSet = LinkedHashSet<T>()

        if (!keepLastItems) {
            val itemItr = sortedItems.listIterator()
            while (itemItr.hasNext()) {
                tempVal = itemItr.next().second
                if (uniqueSet.contains(tempVal)) {
                    itemItr.remove()
                } else {
                    uniqueSet.add(tempVal)
                }
            }
        } else {
            val itemItr = sortedItems.listIterator(sortedItems.size)
            while (itemItr.hasPrevious()) {
                tempVal = itemItr.previous().second
                if (uniqueSet.contains(tempVal)) {
                    itemItr.remove()
                } else {
                    uniqueSet.add(tempVal)
                }
            }
        }
    }

    var startIndex = 0
    var endIndex = 0
    if (keepLastItems) {
        endIndex = sortedItems.size
        startIndex = if ((endIndex - n) < 0) 0 else endIndex - n
    } else {
        startIndex = 0
        endIndex = if (n > sortedItems.size) sortedItems.size else n
    }

    return sortedItems.subList(startIndex, endIndex)
}

/**
 * Returns null when the row changes nothing, else the same mutated lists; tsList must be sorted
 * ascending. A full buffer rejects timestamps no newer than its first (keep-last) or no older than
 * its last (keep-first).
 */
fun <T> fixedSizeUpdateList(
    tsList: MutableList<Timestamp>,
    valList: MutableList<T>,
    newTs: Timestamp,
    newVal: T,
    n: Int,
    distinct: Boolean = true,
    keep_last_items: Boolean
): Pair<MutableList<Timestamp>, MutableList<T>>? {

    when {
        keep_last_items && tsList.size == n && tsList[0] >= newTs -> return null
        !keep_last_items && tsList.size == n && tsList[n - 1] <= newTs -> return null
    }

    var searchResult = tsList.binarySearch(newTs)

    // A miss returns -(insertion point) - 1, decoded here. E.g. [10,20,30] searched for 25 returns
    // -3, giving 2.
    val insertionPoint = if (searchResult < 0) -searchResult - 1 else searchResult
    val valIndex = if (distinct) valList.indexOf(newVal) else -1

    if (valIndex != -1) {
        // An existing value moves only if the new timestamp places it later (keep-last) or no
        // later (keep-first); otherwise the current copy wins and null is returned.
        return if ((keep_last_items && insertionPoint > valIndex) || (!keep_last_items && insertionPoint <= valIndex)) {
            tsList.fixedSizeBumpItem(valIndex, insertionPoint, newTs)
            valList.fixedSizeBumpItem(valIndex, insertionPoint, newVal)
            Pair(tsList, valList)
        } else {
            null
        }
    } else {
        tsList.fixedSizeInsertItem(insertionPoint, newTs, n, keep_last_items)
        valList.fixedSizeInsertItem(insertionPoint, newVal, n, keep_last_items)
        return Pair(tsList, valList)
    }
}

// HyperLogLog bias-correction constant for the given register count.
fun hllAlpha(numRegisters: Int): Double =
    when (numRegisters) {
        // Only 16, 32 and 64 registers get fixed constants; any other count uses the formula, e.g.
        // 128 gives about 0.7153.
        16 -> 0.673
        32 -> 0.697
        64 -> 0.709
        else -> 0.7213 / (1 + 1.079 / numRegisters)
    }
