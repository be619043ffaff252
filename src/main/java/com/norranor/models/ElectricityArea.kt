package com.norranor.models

import kotlinx.serialization.Serializable

/**
 * Data Class to hold Electricity area Data
 */
@Serializable
data class ElectricityArea(
    var electricityArea: String? = ""
)
