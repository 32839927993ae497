/*
 * Holds a nullable Double, and @JvmOverloads also generates a no-argument constructor that leaves
 * it null.
 */
package com.mitator.udfs.spark3

import java.io.Serializable

data class PercentileValue @JvmOverloads constructor(var value: Double? = null) : Serializable
