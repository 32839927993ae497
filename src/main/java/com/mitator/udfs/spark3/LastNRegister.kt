/*
 * Registers a LastN string aggregator under the given name in the active Spark session, and throws
 * when no session is active.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions

class LastNRegister {
    fun register(n: Int, name: String, distinct: Boolean) {
        val sess = SparkSession.getActiveSession()
        if (sess.isEmpty) {
            throw Exception("No active SparkSession!")
        }
        sess.get().udf().register(name,
                functions.udaf(LastNAggregatorForStringType(n, distinct), Encoders.bean(StringInputValue::class.java)))
    }
}
