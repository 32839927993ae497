/*
 * Serializable pair of a nullable Long index and register; the no-argument constructor sets both
 * to null.
 */
package com.mitator.udfs.spark3

import java.io.Serializable

data class SparseArrayItem(var index: Long?, var register: Long?) : Serializable {

    constructor() : this(null, null)
}
