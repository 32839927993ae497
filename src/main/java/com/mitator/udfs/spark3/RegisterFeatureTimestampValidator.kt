/*
 * Registers FeatureTimestampValidator as a Boolean-returning Spark UDF under the given name, and
 * throws when the calling thread has no active SparkSession.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.types.DataTypes

class RegisterFeatureTimestampValidator {
    fun register(udfName: String) {
        val spark = SparkSession.getActiveSession()
        if (spark.isEmpty) throw Exception("No active SparkSession!")
        spark.get().udf().register(udfName, FeatureTimestampValidator(), DataTypes.BooleanType)
    }
}
