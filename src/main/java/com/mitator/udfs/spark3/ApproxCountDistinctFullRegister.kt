/*
 * Registers, under the given name, a Spark UDAF that merges sparse HyperLogLog register arrays of
 * the given precision into an estimated distinct count; an active SparkSession is required.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions

class ApproxCountDistinctFullRegister {
    fun register(name: String, precision: Int) {
        val spark = SparkSession.getActiveSession()
        if (spark.isEmpty) throw Exception("No active SparkSession!")
        val aggregator = ApproxCountDistinctFullAgg(precision)
        spark.get().udf().register(name, functions.udaf(aggregator, Encoders.bean(SparseArray::class.java)))
    }
}
