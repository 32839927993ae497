/*
 * Output holding a list of nullable longs, empty by default.
 */
package com.mitator.udfs.spark3

import java.io.Serializable

data class LongArrayOutputValue(var values: List<Long?>) : Serializable {
    constructor() : this(listOf())
}
