/*
 * Spark Aggregator that builds a t-digest from raw values and emits its processed centroid means
 * and weights. Each non-null value is added as an unprocessed point of weight 1. Buffers merge
 * using the same compression. finish compresses the digest before the processed lists are read,
 * producing the TDigestProcessed rows that the full percentile aggregator takes as input.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class ApproxPercentilePartialAgg(val compression: Int) :
    Aggregator<PercentileValue, TDigest, TDigestProcessed>() {

    override fun zero() = TDigest()

    override fun bufferEncoder() = Encoders.bean(
        TDigest::class.java
    )

    override fun outputEncoder() =
        Encoders.bean(
            TDigestProcessed::class.java
        )

    override fun reduce(
        tDigest: TDigest,
        percentileValue: PercentileValue?
    ): TDigest {
        if(percentileValue == null) {
            return tDigest
        }

        // Rows whose value field is null are skipped, so they do not count toward the
        // distribution.
        if (percentileValue.value == null) {
            return tDigest
        }

        val value = percentileValue.value!!;
        tDigest.addUnprocessed(value, 1.0, compression)
        return tDigest
    }

    override fun merge(
        tDigest1: TDigest,
        tDigest2: TDigest
    ): TDigest {
        return tDigest1.merge(tDigest2, compression)
    }

    override fun finish(tDigest: TDigest): TDigestProcessed {
        tDigest.finish(compression)
        return TDigestProcessed(
            tDigest.currentProcessedMeans(),
            tDigest.currentProcessedWeights()
        )
    }
}
