/*
 * Registers FirstNAggregatorForLongType with limit n as a named Spark UDAF on the active session,
 * decoding input rows as LongInputValue beans.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions

class FirstDistinctNRegisterForLongType {
    fun register(n: Int, name: String) {
        val activeSession = SparkSession.getActiveSession()

        // Registration fails with an exception when no SparkSession is active.
        if (activeSession.isEmpty) {
            throw Exception("No active SparkSession!")
        }

        val aggregator = FirstNAggregatorForLongType(n)
        activeSession.get().udf().register(name, functions.udaf(aggregator, Encoders.bean(
            LongInputValue::class.java)));
    }
}
