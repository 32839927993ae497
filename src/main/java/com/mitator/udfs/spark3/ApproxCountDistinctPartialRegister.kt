/*
 * Registers under the given name a Spark UDAF that folds individual index/register items into one
 * sparse register array; an exception is thrown when no SparkSession is active.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions

class ApproxCountDistinctPartialRegister {
    fun register(name: String) {
        val spark = SparkSession.getActiveSession()
        if (spark.isEmpty) throw Exception("No active SparkSession!")
        val aggregator = ApproxCountDistinctPartialAgg()
        spark.get().udf().register(
            name,
            functions.udaf(aggregator, Encoders.bean(SparseArrayItem::class.java))
        )
    }
}
