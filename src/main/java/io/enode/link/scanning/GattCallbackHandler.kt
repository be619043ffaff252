package io.enode.link.scanning

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothProfile
import android.content.Intent

import io.enode.link.util.SentryLog

/**
 * Turns GATT callbacks into broadcasts. Each broadcast is limited to packageName, and while
 * packageName is null no package limit is set.
 */
class GattCallbackHandler(private val service: BluetoothLeService) : BluetoothGattCallback() {
    private var connectionState = BluetoothProfile.STATE_DISCONNECTED

    var packageName: String? = null

    /**
     * Called when the state/connection to device has changed.
     *
     * @param gatt gatt for device
     * @param status connection status
     * @param newState new state of connection
     */
    override fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        when (newState) {
            BluetoothProfile.STATE_CONNECTED -> {
                connectionState = BluetoothProfile.STATE_CONNECTED
                // Connection is announced before discovery starts. The discovery result arrives
                // later in onServicesDiscovered.
                broadcastUpdate(BluetoothConstants.ACTION_GATT_CONNECTED)
                //Attempt to discover services on device
                gatt.discoverServices()
            }
            BluetoothProfile.STATE_DISCONNECTED -> {
                connectionState = BluetoothProfile.STATE_DISCONNECTED
                broadcastUpdate(BluetoothConstants.ACTION_GATT_DISCONNECTED)
            }
            else -> {
                //Other connection states are ignored
            }
        }
    }

    /**
     * Callback when services are discovered on device. Wrap result in intent if been found.
     *
     * @param status discovery status
     */
    override fun onServicesDiscovered(gatt: BluetoothGatt?, status: Int) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            broadcastUpdate(BluetoothConstants.ACTION_GATT_SERVICES_DISCOVERED)
        } else {
            // A failed discovery is only logged and sends no broadcast, so listeners waiting for
            // SERVICES_DISCOVERED get nothing.
            SentryLog.i("onServicesDiscovered received: $status")
        }
    }

    /**
     * Callback when reading from device. Wrap result in intent if reading from device was a
     * success.
     *
     * @param characteristic characteristic to read from
     * @param status result of operation
     */
    override fun onCharacteristicRead(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
        // Failed reads send no broadcast.
        if (status == BluetoothGatt.GATT_SUCCESS) {
            broadcastUpdate(BluetoothConstants.ACTION_DATA_AVAILABLE, characteristic.extractValueAsHex())
        }
    }

    /**
     * Callback when a characteristic value has changed. Broadcast the new value as hex.
     *
     * @param characteristic characteristic to notify
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic) {
        broadcastUpdate(BluetoothConstants.ACTION_DATA_AVAILABLE, characteristic.extractValueAsHex())
    }

    /**
     * Both onCharacteristicChanged overloads are overridden and send the same action and hex form,
     * so receivers see a notification the same way whichever one the platform calls.
     */
    override fun onCharacteristicChanged(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) {
        broadcastUpdate(BluetoothConstants.ACTION_DATA_AVAILABLE, value.toHex())
    }

    override fun onCharacteristicWrite(gatt: BluetoothGatt?, characteristic: BluetoothGattCharacteristic, status: Int) {
        super.onCharacteristicWrite(gatt, characteristic, status)
        // Only success or failure is passed on. The numeric status code is dropped.
        broadcastUpdate(BluetoothConstants.ACTION_DATA_WRITTEN, status == BluetoothGatt.GATT_SUCCESS)
    }

    /**
     * Wrap intention in intent to apply extra information.
     *
     * @param action action for intent
     */
    private fun broadcastUpdate(action: String) {
        val intent = Intent(action)
        intent.setPackage(packageName)
        service.sendBroadcast(intent)
    }

    /**
     * Broadcast values to UI.
     *
     * @param action action for intent
     * @param data data to broadcast
     */
    private fun broadcastUpdate(action: String, data: String?) {
        val intent = Intent(action)
        intent.putExtra(BluetoothConstants.INTENT_DATA, data)
        intent.setPackage(packageName)
        service.sendBroadcast(intent)
    }

    /**
     * Broadcast UPDATES to UI with success result.
     *
     * @param action action for intent
     * @param success true if successful, false otherwise
     */
    private fun broadcastUpdate(action: String, success: Boolean) {
        val intent = Intent(action)
        intent.putExtra(BluetoothConstants.INTENT_SUCCESS, success)
        intent.setPackage(packageName)
        service.sendBroadcast(intent)
    }

    /**
     * Extract the relevant value from a characteristic.
     *
     * @return extracted value from characteristics/bytes
     */
    private fun BluetoothGattCharacteristic.extractValueAsHex(): String {
        return this.value.toHex()
    }

    /**
     * Convert byte array to hex string.
     *
     * @return hex string
     */
    private fun ByteArray?.toHex(): String {
        // A characteristic with no value is sent as "" rather than null.
        if (this == null) return ""

        val hexBuffer = StringBuilder()
        // Each byte becomes two lowercase hex digits and negative bytes wrap, so [0x0A, -1] gives
        // "0aff".
        this.forEach { t -> hexBuffer.append(String.format("%02x", t)) }
        return hexBuffer.toString()
    }
}
