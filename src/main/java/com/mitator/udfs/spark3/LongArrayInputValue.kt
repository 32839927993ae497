/*
 * Input row carrying a list of longs, empty when built without arguments.
 */
package com.mitator.udfs.spark3

import java.io.Serializable

data class LongArrayInputValue(var values: MutableList<Long>) : Serializable {
    constructor() : this(mutableListOf())
}
