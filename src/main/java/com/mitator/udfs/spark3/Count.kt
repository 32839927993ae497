/*
 * Serializable bean holding one long count, defaulting to zero.
 */
package com.mitator.udfs.spark3

import java.io.Serializable

data class Count(var count: Long = 0) : Serializable
