/*
 * Registers the full percentile aggregator as a named Spark UDAF on the active session, decoding
 * input rows as TDigestProcessed beans.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions

class ApproxPercentileFullRegister {
    fun register(name: String, compression: Int, q: Double) {
        val activeSession = SparkSession.getActiveSession()

        // Fails fast when no session is active, since there is nowhere to register the function.
        if (activeSession.isEmpty) {
            throw Exception("No active SparkSession!")
        }

        val aggregator =
            ApproxPercentileFullAgg(compression, q);

        activeSession.get().udf().register(
        name,
        functions.udaf(aggregator, Encoders.bean(
        TDigestProcessed::class.java
    )))
    }
}
