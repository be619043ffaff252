/*
 * Serializable holder of a single required propertyId string, with no default value.
 */
package com.norranor.models

import kotlinx.serialization.Serializable

@Serializable
data class GAConfig(var propertyId: String)
