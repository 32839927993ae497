/*
 * Stores sparse registers as two parallel lists, where position i in each forms one entry, and
 * merge combines another object's sorted entries into these lists.
 */
package com.mitator.udfs.spark3

import java.io.Serializable

data class HyperLogLog(
        var indices: MutableList<Long>,
        var registers: MutableList<Long>
) : Serializable {
    constructor() : this(ArrayList(), ArrayList())

    // Merges other's sorted sparse registers into this one in place, keeping the larger register per index.
    fun merge(other: HyperLogLog): HyperLogLog {
        var iter1 = 0
        var iter2 = 0
        while (iter1 < indices.size || iter2 < other.indices.size) {
            val index: Long
            val register: Long
            // Once other is used up, this object's remaining entries are already in place, so the
            // loop stops.
            if (iter2 == other.indices.size) {
                break;
            }

            // Inserting at iter1 keeps indices sorted: merging [3] into [2,5] gives [2,3,5].
            if (iter1 == indices.size || indices[iter1] > other.indices[iter2]) {
                index = other.indices[iter2]
                register = other.registers[iter2]
                indices.add(iter1, index)
                registers.add(iter1, register)
                // This step keeps iter1 on the same original element after the insert.
                iter1++
                iter2++
            } else if (indices[iter1] < other.indices[iter2]) {
                iter1++
            } else {
                registers[iter1] = kotlin.math.max(registers[iter1], other.registers[iter2])
                iter1++
                iter2++
            }
        }
        return this
    }
}
