/*
 * Serializable holder for an insertion-ordered String set; building it from a list drops repeats
 * and keeps first positions.
 */
package com.mitator.udfs.spark3

import java.io.Serializable

data class StringSetIntermediateValue(
    var values: LinkedHashSet<String>
) :
    Serializable {

    constructor() : this(LinkedHashSet())

    constructor(values: List<String>) : this(LinkedHashSet(values))
}
