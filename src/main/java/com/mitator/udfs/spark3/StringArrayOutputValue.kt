/*
 * Serializable holder for a list of nullable Strings that defaults to an empty read-only list.
 */
package com.mitator.udfs.spark3

import java.io.Serializable

data class StringArrayOutputValue(var values: List<String?>) : Serializable {

    constructor() : this(emptyList())
}
