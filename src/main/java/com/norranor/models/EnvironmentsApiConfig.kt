/*
 * Serializable holder of one ApiConfig each for dev, qa and production; all three are required.
 */
package com.norranor.models

import kotlinx.serialization.Serializable

@Serializable
data class EnvironmentsApiConfig(
    var dev: ApiConfig,
    var qa: ApiConfig,
    var production: ApiConfig
)
