/*
 * Checks that the validator throws for timestamps one millisecond below the lower bound and one
 * millisecond above the upper bound. The error message must contain a WHERE clause that names the
 * column passed in.
 */
package com.mitator.udfs.spark3

import java.sql.Timestamp
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows

class FeatureTimestampValidatorTest {
    @Test
    fun timestampOutsideBoundsNamesTheColumn() {
        val lower = Timestamp(10_000)
        val upper = Timestamp(20_000)
        for (outside in listOf(Timestamp(9_999), Timestamp(20_001))) {
            val error = assertThrows<MitatorFeatureValidationException> {
                FeatureTimestampValidator().call(outside, lower, upper, "event_ts")
            }
            assertTrue(error.message!!.contains("WHERE event_ts >= "), error.message)
        }
    }
}
