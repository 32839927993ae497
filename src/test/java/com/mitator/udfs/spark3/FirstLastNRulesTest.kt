/*
 * Tests the fixed-size list helpers directly. A full list refuses a value outside the window it
 * keeps, a repeated value moves to its new time instead of being added twice, and concatDistinct
 * keeps at most N distinct values, dropping either the oldest or the newest.
 */
package com.mitator.udfs.spark3

import java.sql.Timestamp
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class FirstLastNRulesTest {
    /**
     * Builds a mutable list with one timestamp for each argument, given in whole seconds.
     */
    private fun ts(vararg seconds: Long) = seconds.map { Timestamp(it * 1000) }.toMutableList()

    @Test
    fun fullListRefusesValuesOutsideItsWindow() {
        // last N: a value older than the first is refused
        assertNull(fixedSizeUpdateList(ts(2, 3), mutableListOf("a", "b"), ts(1)[0], "c", 2, keep_last_items = true))
        // first N: a value newer than the last is refused
        assertNull(fixedSizeUpdateList(ts(2, 3), mutableListOf("a", "b"), ts(4)[0], "c", 2, keep_last_items = false))
    }

    @Test
    fun distinctValueMovesToItsNewTime() {
        val lastN = fixedSizeUpdateList(ts(1, 2), mutableListOf("a", "b"), ts(3)[0], "a", 3, keep_last_items = true)
        // 'a' leaves time 1 and is added again at time 3 after 'b', so the times become 2 and 3.
        assertEquals(Pair(ts(2, 3), mutableListOf("b", "a")), lastN)
        val firstN = fixedSizeUpdateList(ts(2, 3), mutableListOf("a", "b"), ts(1)[0], "b", 3, keep_last_items = false)
        // 'b' moves from time 3 to time 1 and goes first, while 'a' keeps time 2.
        assertEquals(Pair(ts(1, 2), mutableListOf("b", "a")), firstN)
    }

    @Test
    fun concatDistinctKeepsNewestOrOldestAtMostN() {
        val newest = linkedSetOf("a", "b", "c").concatDistinct(linkedSetOf("c", "d"), 3, true)
        // 'c' is not repeated; of a, b, c, d, keeping the newest drops 'a'.
        assertEquals(listOf("b", "c", "d"), newest.toList())
        val oldest = linkedSetOf("a", "b").concatDistinct(linkedSetOf("b", "c", "d"), 3, false)
        // 'b' keeps its first place, and keeping the oldest drops 'd'.
        assertEquals(listOf("a", "b", "c"), oldest.toList())
    }
}
