/*
 * Tests the sparse register sketch behind approximate distinct counting. Merging keeps the larger
 * register for each index over the sorted union of indices. Reducing 1000 hashed values and
 * finishing at precision 10 estimates within a tenth of the true count, and items with a null
 * index or a null register leave the sketch unchanged.
 */
package com.mitator.udfs.spark3

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class ApproxCountDistinctTest {
    @Test
    fun sparseArrayMergeTakesMaxRegisterPerIndex() {
        val merged = SparseArray(mutableListOf(2L, 5L, 6L), mutableListOf(3L, 7L, 2L))
            .merge(SparseArray(mutableListOf(2L, 3L, 7L), mutableListOf(5L, 2L, 8L)))
        // Index 2 is in both inputs, with registers 3 and 5, so 5 is kept; index 7 keeps 8 over 2,
        // and indices 3, 5 and 6 pass through unchanged.
        assertEquals(SparseArray(mutableListOf(2L, 3L, 5L, 6L, 7L), mutableListOf(5L, 2L, 7L, 2L, 8L)), merged)
    }

    /**
     * Spreads consecutive inputs across all 64 bits with xor-shift and multiply steps, so the test
     * gets evenly spread indices without a hashing library.
     */
    private fun hash(value: Long): Long {
        var z = value * -0x61c8864680b583ebL
        z = (z xor (z ushr 30)) * -0x40a7b892e31b1a47L
        z = (z xor (z ushr 27)) * -0x6b2fb644ecceee15L
        return z xor (z ushr 31)
    }

    @Test
    fun estimatesDistinctValuesAndSkipsNullItems() {
        val precision = 10
        val partial = ApproxCountDistinctPartialAgg()
        var sketch = partial.zero()
        for (value in 1L..1000L) {
            val h = hash(value)
            // The top 10 bits pick one of 1024 registers, so the index is in 0..1023.
            val index = h ushr (64 - precision)
            // After the index bits are shifted out, 54 bits remain; the register is their
            // leading-zero count plus one, capped so that an all-zero rest gives 55.
            val register = java.lang.Long.numberOfLeadingZeros(h shl precision).coerceAtMost(64 - precision) + 1L
            sketch = partial.reduce(sketch, SparseArrayItem(index, register))!!
        }
        val before = sketch.copy(indices = sketch.indices.toMutableList(), registers = sketch.registers.toMutableList())
        sketch = partial.reduce(sketch, SparseArrayItem(null, 60L))!!
        sketch = partial.reduce(sketch, SparseArrayItem(1023L, null))!!
        assertEquals(before, sketch)

        val count = ApproxCountDistinctFullAgg(precision).finish(partial.finish(sketch)).count
        assertTrue(count in 900L..1100L, "estimate $count")
    }
}
