package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions

class LastDistinctNRegisterForLongType {
  // register the LastDistinctN aggregate function for long values under the given name.
  fun register(n: Int, name: String) {
    val spark = SparkSession.getActiveSession()
    // the active session is thread-local, so registration only succeeds on a thread where a
    // SparkSession is active.
    if (spark.isEmpty()) {
      throw Exception("No active SparkSession!")
    }
    val func = LastNAggregatorForLongType(n)
    spark.get().udf().register(
        name, functions.udaf(func, Encoders.bean(LongInputValue::class.java)))
  }
}
