package com.mitator.udfs.spark3

import java.io.Serializable

/**
 * Serializable holder of two Double lists, each defaulting to an empty mutable list.
 */
data class TDigestProcessed(var processedMeans: List<Double> = mutableListOf(),
                              var processedWeights: List<Double> = mutableListOf()) :
    Serializable
