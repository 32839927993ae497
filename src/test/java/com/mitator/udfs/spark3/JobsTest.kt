/*
 * Runs each aggregate and the validator against the shared local Spark session. Each test builds a
 * view, registers the function under a SQL name with its size or precision arguments, and checks
 * the single value returned. Registration needs an active session, which is set before all tests;
 * one test clears it and restores it in a finally block.
 */
package com.mitator.udfs.spark3

import com.mitator.udfs.spark3.TestSpark.single
import com.mitator.udfs.spark3.TestSpark.spark
import com.mitator.udfs.spark3.TestSpark.view
import org.apache.spark.sql.Row
import org.apache.spark.sql.SparkSession
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.assertThrows

/** Each job of the library: registered through its register class, called from SQL over two partitions. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class JobsTest {
    @BeforeAll
    fun session() {
        // The PER_CLASS lifecycle lets this @BeforeAll be a non-static member, so the session is
        // active before any register call.
        SparkSession.setActiveSession(spark)
    }

    /**
     * The aggregate returns a struct, and the list is its first field.
     */
    private fun values(sql: String): List<Any?> = (single(sql) as Row).getList<Any?>(0)

    /**
     * One partition holds times 1 and 4, the other holds 2, 3 and 5, so results depend on merging
     * across partitions.
     */
    private fun timedStrings() = view("s", "sec, v", "(1, 'a'), (4, 'c')", "(2, 'a'), (3, 'b'), (5, 'd')")

    @Test
    fun firstN() {
        timedStrings()
        FirstNRegister().register(2, "first_n", true)
        // 'a' occurs at times 1 and 2 but appears once, ahead of 'b' at time 3.
        assertEquals(listOf("a", "b"), values("SELECT first_n(timestamp_seconds(sec), v) FROM s"))
    }

    @Test
    fun lastN() {
        timedStrings()
        LastNRegister().register(3, "last_n", false)
        // The three latest values are b at 3, c at 4 and d at 5, in ascending time order.
        assertEquals(listOf("b", "c", "d"), values("SELECT last_n(timestamp_seconds(sec), v) FROM s"))
    }

    @Test
    fun lastNDistinct() {
        view("s3", "sec, v", "(1, 'a'), (3, 'b'), (5, 'b')", "(2, 'c'), (4, 'a')")
        LastNDistinctRegister().register(2, "last_nd")
        // The latest times are a 4, b 5 and c 2, so the two newest distinct values are a, then b.
        assertEquals(listOf("a", "b"), values("SELECT last_nd(timestamp_seconds(sec), v) FROM s3"))
        // an older repeat of a value keeps the value's newer time
        view("s3o", "sec, v", "(10, 'a'), (8, 'a'), (9, 'b')")
        // 'a' keeps time 10, so 'b' at time 9 sorts before it.
        assertEquals(listOf("b", "a"), values("SELECT last_nd(timestamp_seconds(sec), v) FROM s3o"))
    }

    @Test
    fun firstDistinctNForLongs() {
        view("l", "sec, v", "(1, 5L), (3, 6L)", "(2, 5L)")
        FirstDistinctNRegisterForLongType().register(3, "first_dl")
        // The value 5 at times 1 and 2 is kept once at its earliest time, ahead of 6 at time 3.
        assertEquals(listOf(5L, 6L), values("SELECT first_dl(timestamp_seconds(sec), v) FROM l"))
    }

    @Test
    fun lastDistinctNForLongs() {
        view("l", "sec, v", "(1, 5L), (3, 6L), (4, 7L)", "(2, 7L), (5, 6L)")
        LastDistinctNRegisterForLongType().register(2, "last_dl")
        // The latest times are 5 at 1, 7 at 4 (over its time 2) and 6 at 5, so the two newest
        // values are 7, then 6.
        assertEquals(listOf(7L, 6L), values("SELECT last_dl(timestamp_seconds(sec), v) FROM l"))
    }

    @Test
    fun limitedListConcatKeepsLastStrings() {
        view("a", "arr", "(array('a', 'b')), (array('c'))", "(array('b', 'd'))")
        LimitedListConcatRegister().register(3, "concat_s", true)
        // The last three of the elements a, b, c, b, d are c, b and d.
        assertEquals(listOf("c", "b", "d"), values("SELECT concat_s(arr) FROM a"))
    }

    @Test
    fun limitedListConcatKeepsFirstLongs() {
        view("la", "arr", "(array(1L, 2L))", "(array(2L, 3L)), (array(4L))")
        LimitedListConcatRegisterForLongType().register(3, "concat_l", false)
        // The repeated 2 is kept once, so the first three values are 1, 2 and 3.
        assertEquals(listOf(1L, 2L, 3L), values("SELECT concat_l(arr) FROM la"))
    }

    @Test
    fun approxCountDistinctPartialSketch() {
        view("h", "i, r", "(2L, 3L), (5L, 7L), (6L, 2L)", "(2L, 5L), (3L, 2L), (7L, 8L)")
        ApproxCountDistinctPartialRegister().register("hll_p")
        val sketch = single("SELECT hll_p(i, r) FROM h") as Row
        // These are the same registers as in the merge unit test, split over two partitions, and
        // they merge to the same result.
        assertEquals(listOf(2L, 3L, 5L, 6L, 7L), sketch.getList<Long>(0))
        assertEquals(listOf(5L, 2L, 7L, 2L, 8L), sketch.getList<Long>(1))
    }

    @Test
    fun approxCountDistinctFullCount() {
        view("sk", "i, r", "(array(1L, 2L), array(1L, 1L))", "(array(2L, 3L), array(2L, 1L))")
        ApproxCountDistinctFullRegister().register("hll_f", 10)
        // Index 2 keeps its larger register 2; registers at indices 1, 2 and 3 must give an
        // estimate of exactly 3.
        assertEquals(3L, (single("SELECT hll_f(i, r) FROM sk") as Row).getLong(0))
    }

    @Test
    fun approxPercentilePartialDigest() {
        view("p", "v", "(3.0D), (1.0D)", "(2.0D), (5.0D)")
        ApproxPercentilePartialRegister().register("pct_p", 100)
        val digest = single("SELECT pct_p(v) FROM p") as Row
        // Each of the four values becomes its own mean with weight one, sorted in ascending order.
        assertEquals(listOf(1.0, 2.0, 3.0, 5.0), digest.getList<Double>(0))
        assertEquals(listOf(1.0, 1.0, 1.0, 1.0), digest.getList<Double>(1))
    }

    @Test
    fun approxPercentileFullOverMergedDigests() {
        // Values 0..9999, one digest for each value % 4; each digest is built from one partition.
        spark.range(0, 10000, 1, 2)
            .selectExpr("cast((id % 2500) * 4 + id div 2500 as double) AS v")
            .createOrReplaceTempView("pv")
        ApproxPercentilePartialRegister().register("pct_p4", 100)
        ApproxPercentileFullRegister().register("pct_f", 100, 0.5)
        // Each group v % 4 gets one partial digest; pct_f merges the four sets of means and
        // weights and takes the 0.5 quantile.
        val median = (single(
            "SELECT pct_f(d.processedMeans, d.processedWeights) " +
                "FROM (SELECT pct_p4(v) AS d FROM pv GROUP BY v % 4)"
        ) as Row).getDouble(0)
        // The true median of 0..9999 is 4999.5, and the allowed error is one percent of it.
        assertEquals(4999.5, median, 49.995)
    }

    @Test
    fun featureTimestampValidator() {
        view("f", "sec", "(10), (20)", "(30)")
        RegisterFeatureTimestampValidator().register("ts_valid")
        // All three rows pass, including 10 and 30, which shows that both bounds are inclusive.
        assertEquals(
            3L,
            single(
                "SELECT count(*) FROM f " +
                    "WHERE ts_valid(timestamp_seconds(sec), timestamp_seconds(10), timestamp_seconds(30), 'sec')"
            )
        )
    }

    @Test
    fun registerNeedsActiveSession() {
        SparkSession.clearActiveSession()
        try {
            // With no active session, registering fails with exactly this message.
            val error = assertThrows<Exception> { LastNDistinctRegister().register(2, "no_session") }
            assertEquals("No active SparkSession!", error.message)
        } finally {
            // Restores the session so that later tests can still register functions.
            SparkSession.setActiveSession(spark)
        }
    }
}
