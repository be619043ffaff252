/*
 * Holds one environment's API settings, decoded from JSON by kotlinx.serialization.
 */
package com.norranor.models

import kotlinx.serialization.Serializable

@Serializable
data class ApiConfig(
    var spotPrice: ApiKeyConfig,
    var googleAnalytics: GAConfig
)
