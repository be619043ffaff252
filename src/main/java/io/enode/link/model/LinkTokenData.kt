package io.enode.link.model

import kotlinx.serialization.Serializable

/**
 * The JSON inside a link token. Both fields are required, so a token without them is malformed.
 */
@Serializable
internal data class LinkTokenData(
    val linkUrl: String,
    val redirectUri: String
)
