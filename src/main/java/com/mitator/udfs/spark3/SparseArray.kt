package com.mitator.udfs.spark3

import java.io.Serializable
import kotlin.math.max

/**
 * SparseArray represents an array as a list of non-zero values.
 */
data class SparseArray(var indices: MutableList<Long>, var registers: MutableList<Long>) : Serializable {

    constructor() : this(mutableListOf<Long>(), mutableListOf<Long>())

    /**
     * Merge combines two SparseArrays into a single array.
     *
     * Algorithm: For each sparse array, iterate concurrently through each non-zero index. Compare
     * the current index of each sparse array, append the element with the smaller index into the
     * result and increment the pointer. If both indexes are the same, merge the counts of the two
     * arrays by taking the max of each sketch counter, and increment both pointers.
     *
     * If one is empty, the result holds the items of the other.
     *
     * @param other is the SparseArray to merge with the current SparseArray.
     *
     * @return a SparseArray representing a combined sparse array.
     *
     *  Example:
     *     array0 indices: [2, 5, 6], registers: [3, 7, 2]
     *     array1 indices: [2, 3, 7], registers: [5, 2, 8]
     *     result array indices: [2, 3, 5, 6, 7], registers: [5, 2, 7, 2, 8]
    */
    fun merge(other: SparseArray): SparseArray {
        // iter1 walks this array and iter2 walks other. Both index lists must be ascending.
        var iter1: Int = 0
        var iter2: Int = 0

        while (iter1 < indices.size || iter2 < other.indices.size) {
            var index: Long
            var register: Long
            // Anything left in this array is already sorted and in place, so nothing more is
            // copied.
            if (iter2 == other.indices.size) { // second list is exhausted.
                break // left remaining in a1
            } else if (iter1 == indices.size || indices[iter1] > other.indices[iter2]) { // appending a2
                index = other.indices[iter2]
                register = other.registers[iter2]
                // Inserting at iter1 shifts this array's remaining items right. Advancing iter1
                // past the insert keeps it on the same old element. For example, [5] merged with
                // [2] becomes [2, 5] with iter1 back on 5.
                indices.add(iter1, index)
                registers.add(iter1, register)
                iter1++
                iter2++
            } else if (indices[iter1] < other.indices[iter2]) { // keep list one item
                iter1++
            } else if (indices[iter1] == other.indices[iter2]) {  // merging a1 and a2
                // Shared indices keep the larger register, so merging is order-independent per
                // index.
                registers[iter1] = max(registers[iter1], other.registers[iter2])
                iter1++
                iter2++
            }
        }
        // This array is mutated in place and returned, and other is left unchanged.
        return this
    }
}
