/*
 * Registers LimitedListConcatAgg(num, keep_last_items) under name as a Spark UDAF over
 * bean-encoded Tile rows, and throws when the calling thread has no active SparkSession.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions

class LimitedListConcatRegister {
    fun register(num: Int, name: String, keep_last_items: Boolean) {
        val spark = SparkSession.getActiveSession()
        if (spark.isEmpty) throw Exception("No active SparkSession!")
        val aggregator = LimitedListConcatAgg(num, keep_last_items)
        spark.get().udf()
                .register(name, functions.udaf(aggregator, Encoders.bean(Tile::class.java)))
    }
}
