/*
 * Checks two edge cases of the digest percentile. An empty digest finishes with a null percentile,
 * and a null input adds nothing, so the processed digest holds only the means 1.0 and 3.0, each
 * with weight one.
 */
package com.mitator.udfs.spark3

import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ApproxPercentileTest {
    @Test
    fun emptyDigestHasNoPercentile() {
        val full = ApproxPercentileFullAgg(100, 0.5)
        assertNull(full.finish(full.zero()).percentile)
    }

    @Test
    fun nullValueIsSkipped() {
        val partial = ApproxPercentilePartialAgg(100)
        var digest = partial.zero()
        for (value in listOf(1.0, null, 3.0)) digest = partial.reduce(digest, PercentileValue(value))
        assertEquals(TDigestProcessed(listOf(1.0, 3.0), listOf(1.0, 1.0)), partial.finish(digest))
    }
}
