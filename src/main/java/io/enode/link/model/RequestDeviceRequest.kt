/*
 * Serializable request that carries Bluetooth scan filters and optional service names, both
 * nullable.
 */
package io.enode.link.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RequestDeviceRequest(
    @SerialName("filters")
    val filters: List<BluetoothScanFilters>?,
    @SerialName("optionalServices")
    val optionalServices: List<String>?
)
