/*
 * Registers the string list-concatenation aggregator under the given name in the active Spark
 * session, with input rows decoded as beans, and throws when no session is active.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.SparkSession
import org.apache.spark.sql.functions

class LimitedListConcatRegister {

    fun register(num: Int, name: String, keep_last_items: Boolean) {
        val sess = SparkSession.getActiveSession()
        if (sess.isEmpty) {
            throw Exception("No active SparkSession!")
        }
        sess.get().udf().register(name,
                functions.udaf(LimitedListConcatAggForStringType(num, keep_last_items),
                        Encoders.bean(StringArrayInputValue::class.java)))
    }

}
