/*
 * Spark Aggregator that merges already-processed t-digest summaries into one TDigest buffer and
 * reads a single quantile from it. Inputs and partial buffers are merged using the fixed
 * compression. finish compresses the digest before querying quantile q.
 */
package com.mitator.udfs.spark3

import org.apache.spark.sql.Encoders
import org.apache.spark.sql.expressions.Aggregator

class ApproxPercentileFullAgg(val compression: Int, val q: Double) :
    Aggregator<TDigestProcessed, TDigest, Percentile>() {
    override fun zero() = TDigest()

    override fun bufferEncoder() = Encoders.bean(
        TDigest::class.java
    )

    override fun outputEncoder() = Encoders.bean(
        Percentile::class.java
    )

    override fun reduce(
        tDigest1: TDigest,
        tDigest2: TDigestProcessed?
    ): TDigest {
        // A null input leaves the buffer untouched.
        if(tDigest2 == null) {
            return tDigest1;
        }
        return tDigest1.merge(tDigest2, compression)
    }

    override fun merge(
        tDigest1: TDigest,
        tDigest2: TDigest
    ): TDigest {

        return tDigest1.merge(
            tDigest2,
            compression
        )
    }

    override fun finish(tDigest: TDigest): Percentile {
        tDigest.finish(compression)
        return Percentile(tDigest.quantile(q));
    }
}
