/*
 * Registers LastNAgg(n, distinct) under name as a Spark UDAF whose input rows are bean-encoded
 * TimedTileValue, and throws when the calling thread has no active SparkSession.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions

class LastNRegister {
    fun register(n: Int, name: String, distinct: Boolean) {
        val spark = SparkSession.getActiveSession()
        if (spark.isEmpty) throw Exception("No active SparkSession!")
        val aggregator = LastNAgg(n, distinct)
        spark.get().udf()
            .register(name, functions.udaf(aggregator, Encoders.bean(TimedTileValue::class.java)))
    }
}
