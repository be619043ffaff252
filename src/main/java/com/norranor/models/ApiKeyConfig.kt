/*
 * Holds a serializable base URL and API key pair, decoded from the JSON config.
 */
package com.norranor.models

import kotlinx.serialization.Serializable

@Serializable
data class ApiKeyConfig(
    var baseUrl: String,
    var apiKey: String
)
