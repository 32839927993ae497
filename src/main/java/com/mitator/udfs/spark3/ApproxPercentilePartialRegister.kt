/*
 * Registers the partial percentile aggregator as a named Spark UDAF on the active session,
 * decoding input rows as PercentileValue beans. The resulting SQL function returns processed
 * digests rather than a percentile.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions

class ApproxPercentilePartialRegister {
    fun register(name: String, compression: Int) {
        val activeSession = SparkSession.getActiveSession()

        // Throws when no session is active, because registration needs one.
        if (activeSession.isEmpty) {
            throw Exception("No active SparkSession!")
        }

        val aggregator =
            ApproxPercentilePartialAgg(compression);

        activeSession.get().udf().register(
            name,
            functions.udaf(aggregator, Encoders.bean(
                PercentileValue::class.java
            )))
    }
}
