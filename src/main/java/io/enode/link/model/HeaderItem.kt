/*
 * Serializable entry pairing an optional regex string with an optional map of values to set.
 */
package io.enode.link.model

import kotlinx.serialization.Serializable

@Serializable
data class HeaderItem(val regex: String? = null, val set: Map<String, String>? = null)
