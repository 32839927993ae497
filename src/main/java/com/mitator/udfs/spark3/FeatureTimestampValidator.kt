/*
 * Spark UDF that returns true when a feature timestamp lies within the inclusive range of its
 * bounds and otherwise fails the query with an error naming the column to filter on.
 */
package com.mitator.udfs.spark3

import java.sql.Timestamp

import org.apache.spark.sql.api.java.UDF4

class FeatureTimestampValidator :
    UDF4<Timestamp, Timestamp, Timestamp, String, Boolean> {
    override fun call(
        timestamp: Timestamp,
        lowerBound: Timestamp,
        upperBound: Timestamp,
        timestampColumn: String
    ): Boolean {
        // Equal timestamps pass, since before and after are strict.
        if (timestamp.before(lowerBound) || timestamp.after(upperBound)) {
            // The braced placeholders carry no dollar sign, so they appear literally; only the
            // four parameters are substituted.
            throw MitatorFeatureValidationException("Mitator feature query emitted a record with a feature timestamp '$timestamp', which is not in the expected time range of the query: ['$lowerBound', '$upperBound']. If you did not intend this value to be computed, please add a filter like: `WHERE $timestampColumn >= '{context.feature_start_time_string}' AND $timestampColumn < '{context.feature_end_time_string}'` in the transformation function using `mitator.materialization_context()`.")
        }
        return true
    }
}
