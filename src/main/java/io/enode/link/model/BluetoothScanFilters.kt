/*
 * Serializable filter settings holding a nullable list of service strings.
 */
package io.enode.link.model

import kotlinx.serialization.Serializable

@Serializable
data class BluetoothScanFilters(val services: List<String>?)
