/*
 * Combines two insertion-ordered sets without duplicates under limit n. It either appends other
 * and drops this set's oldest items, or keeps this set first and fills from other. It mutates its
 * arguments and may return either one.
 */
package com.mitator.udfs.spark3

import kotlin.math.max
import kotlin.math.min

fun <T> LinkedHashSet<T>.concatDistinct(
    other: LinkedHashSet<T>,
    n: Int,
    keep_last_items: Boolean
): LinkedHashSet<T> {
    if (keep_last_items && (other.size == n || this.isEmpty())) {
        return other
    } else if (!keep_last_items && (this.size == n || other.isEmpty())) {
        return this
    } else if (keep_last_items) {
        this.removeIf { o -> other.contains(o) } // remove values from this set that are in 'other'
        // E.g. this {1,2,3}, other {3,4}, n 3: 3 leaves this, 2+2-3=1 oldest item (1) is dropped,
        // and adding other gives {2,3,4}.
        val numToRemove = max(this.size + other.size - n, 0)
        val iterator = this.iterator()
        for (i in 0.until(numToRemove)) {
            iterator.next()
            iterator.remove()
        }
        this.addAll(other)
        return this
    } else {
        other.removeIf { o -> this.contains(o) } // remove values from 'other' that are in this set
        // E.g. this {1,2}, other {2,3,4}, n 3: other shrinks to {3,4}, min(1,2)=1 item is added,
        // giving {1,2,3}.
        val numToAdd = min(n - this.size, other.size)
        val iterator = other.iterator()
        for (i in 0.until(numToAdd)) {
            this.add(iterator.next())
        }
        return this
    } 
}
