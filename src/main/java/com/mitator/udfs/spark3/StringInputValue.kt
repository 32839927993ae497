/*
 * Pairs a Timestamp with a nullable String, and the no-argument constructor supplies non-null
 * defaults for both.
 */
package com.mitator.udfs.spark3

import java.io.Serializable
import java.sql.Timestamp

data class StringInputValue(var timestamp: Timestamp, var value: String?) :
    Serializable {

    constructor() : this(Timestamp(1), "")
}
