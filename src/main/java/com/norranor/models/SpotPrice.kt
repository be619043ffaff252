/*
 * One serializable spot price: a date string paired with its value.
 */
package com.norranor.models

import kotlinx.serialization.Serializable

@Serializable
data class SpotPrice(
    var date: String,
    var value: Double
)
