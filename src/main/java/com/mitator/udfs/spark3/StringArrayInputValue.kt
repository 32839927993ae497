/*
 * Serializable holder for a String list that starts empty under the no-argument constructor.
 */
package com.mitator.udfs.spark3

import java.io.Serializable

data class StringArrayInputValue(var values: List<String>) : Serializable {

    constructor() : this(ArrayList())
}
