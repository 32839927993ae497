/*
 * Serializable, mutable holder for an insertion-ordered set of Long values.
 */
package com.mitator.udfs.spark3

import java.io.Serializable

data class LongSetIntermediateValue(var values: LinkedHashSet<Long>) :
    Serializable {

    constructor() : this(LinkedHashSet())

    /**
     * Building the set from a list drops repeats and keeps each value's first position.
     */
    constructor(values: List<Long>) : this(LinkedHashSet(values))
}
