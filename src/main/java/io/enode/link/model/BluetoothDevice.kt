/*
 * Wraps a Bluetooth LE scan result as a device identified by its address and renders it as a JSON
 * object string. Equality and hashing use only the address.
 */
package io.enode.link.model

import android.bluetooth.le.ScanResult
import org.json.JSONObject

class BluetoothDevice(result: ScanResult) {
    val id: String = result.device.address
    val name: String? = result.device.name
    private val uuids = result.scanRecord?.serviceUuids ?: listOf()

    /**
     * The leading comma lets toString append this field after name. An empty string omits the key
     * when no service UUIDs were advertised.
     */
    private fun uuidsToString(): String {
        return if (uuids.isEmpty())
            ""
        else
            ",\"advertisedServices\": ${uuids.joinToString(",", "[", "]") { JSONObject.quote(it.toString()) }}"
    }

    override fun toString(): String {
        // A null name becomes the quoted text "null", not JSON null.
        return "{\"id\": ${JSONObject.quote(id)},\"name\": ${JSONObject.quote("$name")}${uuidsToString()}}"
    }

    // Devices count as the same if the address matches.
    override fun equals(other: Any?): Boolean {
        if (other == null) return false
        if (this === other) return true
        if (other !is BluetoothDevice) return false

        return this.id == other.id
    }

    override fun hashCode(): Int {
        return id.hashCode()
    }
}
