/*
 * Serializable, mutable holder for a single nullable Double percentile.
 */
package com.mitator.udfs.spark3

import java.io.Serializable

data class Percentile(var percentile: Double?) : Serializable
