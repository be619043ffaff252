/*
 * Holds the connection-state numbers, the broadcast action names for GATT events, and the extra
 * keys under which a broadcast carries its data and a success flag.
 */
package io.enode.link.scanning

@Suppress("unused")
object BluetoothConstants {
    /**
     * These values match BluetoothProfile's STATE_DISCONNECTED and STATE_CONNECTED.
     */
    const val STATE_DISCONNECTED = 0
    const val STATE_CONNECTED = 2

    const val ACTION_GATT_CONNECTED = "io.enode.linkkit.ACTION_GATT_CONNECTED"
    const val ACTION_GATT_DISCONNECTED =
        "io.enode.linkkit.ACTION_GATT_DISCONNECTED"
    const val ACTION_GATT_SERVICES_DISCOVERED =
        "io.enode.linkkit.ACTION_GATT_SERVICES_DISCOVERED"
    const val ACTION_DATA_AVAILABLE = "io.enode.linkkit.ACTION_DATA_AVAILABLE"
    const val ACTION_DATA_WRITTEN = "io.enode.linkkit.ACTION_DATA_WRITTEN"

    const val INTENT_DATA = "data"
    const val INTENT_SUCCESS = "success"
}
