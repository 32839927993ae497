package com.mitator.udfs.spark3

import java.io.Serializable

/**
 * OrderedOutput is a mutable class, so to be used by Encoders.bean().
 */
data class OrderedOutput(var values: List<String>) : Serializable{
    /**
     * Encoders.bean needs a no-arg constructor, which starts with empty values.
     */
    constructor() : this(emptyList()) {}
}
