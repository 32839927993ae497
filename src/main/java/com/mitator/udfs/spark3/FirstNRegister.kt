package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions

class FirstNRegister {
  // register the FirstN aggregate function under the given name.
  fun register(n: Int, name: String, distinct: Boolean) {
    val spark = SparkSession.getActiveSession()
    // getActiveSession returns a Scala Option; fail early here, since calling get() on an empty
    // one would throw NoSuchElementException.
    if (spark.isEmpty()) {
      throw Exception("No active SparkSession!")
    }
    // for now, we treat the values as strings
    val func = FirstNAggregatorForStringType(n, distinct)
    spark.get().udf().register(
        name, functions.udaf(func, Encoders.bean(StringInputValue::class.java)))
  }
}
