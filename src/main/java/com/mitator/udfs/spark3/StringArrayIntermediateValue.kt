/*
 * Holds two separate mutable lists, one of Timestamps and one of nullable Strings, both empty
 * under the no-argument constructor.
 */
package com.mitator.udfs.spark3

import java.io.Serializable
import java.sql.Timestamp

data class StringArrayIntermediateValue(
    var timestamps: MutableList<Timestamp>,
    var values: MutableList<String?>
) : Serializable {

    constructor() : this(ArrayList(), ArrayList())
}
