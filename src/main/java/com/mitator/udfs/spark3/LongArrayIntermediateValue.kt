/*
 * Two parallel lists of timestamps and nullable longs; the no-argument constructor starts both
 * empty.
 */
package com.mitator.udfs.spark3

import java.io.Serializable
import java.sql.Timestamp

data class LongArrayIntermediateValue(var timestamps: MutableList<Timestamp>, var values: MutableList<Long?>) : Serializable {
    constructor() : this(mutableListOf(), mutableListOf())
}
