package com.mitator.udfs.spark3

import java.io.Serializable
import java.sql.Timestamp

/**
 * Input value type for LastN functions.
 */
data class LongInputValue(var timestamp: Timestamp, var value: Long?) : Serializable {
    /**
     * Encoders.bean needs this no-arg constructor; value may be null.
     */
    constructor() : this(Timestamp(1), null)
}
