/*
 * Exception type that carries only a message, for feature validation failures.
 */
package com.mitator.udfs.spark3

class MitatorFeatureValidationException(message: String) : Exception(message)
