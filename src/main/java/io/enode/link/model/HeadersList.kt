/*
 * Serializable wrapper for the header rules held in a JSON "headers" array.
 */
package io.enode.link.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class HeadersList(
    @SerialName("headers")
    val headers: List<HeaderItem>
)
