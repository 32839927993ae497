/*
 * Registers a LastNDistinctAgg of size n under the given name on the active SparkSession, so SQL
 * can call it as a function.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions
import scala.Option

class LastNDistinctRegister {
    fun register(n: Int, name: String) {
        val sparkSession: Option<SparkSession> = SparkSession.getActiveSession()
        // A session must already be active on this thread; otherwise registration throws.
        if (sparkSession.isEmpty) {
            throw Exception("No active SparkSession!")
        }
        // udaf maps input columns onto TimedTileValue through the bean encoder.
        val output = functions.udaf(LastNDistinctAgg(n), Encoders.bean(TimedTileValue::class.java))
        sparkSession.get().udf().register(
            name,
            output
        )
    }
}
