/*
 * A bound Android service that holds one GATT client connection to a BLE device, chosen by
 * address, and enables notifications and writes characteristics over it. Callers bind, call
 * initialize to fetch the adapter, and then call connect; until both succeed, connect returns
 * false and the other methods only log or return null. GATT events go to the GattCallbackHandler,
 * which receives the package name set through intentPackageName. close drops the current client on
 * each new connect and on unbind, so at most one client is held at a time. Descriptor and
 * characteristic writes branch on Android 13 (TIRAMISU) between the older value-staging calls and
 * the newer calls that take the bytes directly.
 */
package io.enode.link.scanning

import android.app.Service
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothStatusCodes
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.content.ContextCompat
import io.enode.link.util.SentryLog
import io.sentry.Sentry
import java.util.UUID

class BluetoothLeService : Service() {

    private var bluetoothAdapter: BluetoothAdapter? = null
    private var bluetoothGatt: BluetoothGatt? = null

    /**
     * The setter hands the name to the callback handler before storing it, so the two stay in
     * step.
     */
    var intentPackageName: String? = null
        set(value) {
            bluetoothGattCallback.packageName = value
            field = value
        }

    private val binder = LocalBinder(this)
    private val bluetoothGattCallback = GattCallbackHandler(this)

    override fun onBind(intent: Intent): IBinder {
        // We'll do nothing with the intent in this context
        return binder
    }

    /**
     * Must run before connect; it returns false when the BluetoothManager service or its adapter
     * is unavailable, and bluetoothAdapter then stays null.
     */
    fun initialize(): Boolean {
        bluetoothAdapter = ContextCompat.getSystemService(this, BluetoothManager::class.java)?.adapter
        bluetoothAdapter ?: run {
            SentryLog.e("Unable to obtain a BluetoothAdapter.")
            return false
        }

        return true
    }

    /** Bluetooth Funcs */
    fun connect(address: String): Boolean {
        // Returns true once connectGatt has been started, not once the link is up; the result
        // arrives later through the callback. autoConnect is false, so a direct connection is
        // tried. getRemoteDevice throws IllegalArgumentException for a malformed address, which is
        // reported and returns false.
        bluetoothAdapter?.let { adapter ->
            try {
                val device = adapter.getRemoteDevice(address)
                // connect to the GATT server on the device, releasing an earlier client first
                close()
                bluetoothGatt = device.connectGatt(this, false, bluetoothGattCallback)
                return true
            } catch (exception: IllegalArgumentException) {
                Sentry.captureException(exception)
                SentryLog.i("Device not found with provided address.  Unable to connect.")
                return false
            }
        } ?: run {
            SentryLog.i("BluetoothAdapter not initialized")
            return false
        }
    }

    /**
     * Closing here means no GATT client outlives the binding.
     */
    override fun onUnbind(intent: Intent?): Boolean {
        close()
        return super.onUnbind(intent)
    }

    private fun close() {
        bluetoothGatt?.let { gatt ->
            gatt.close()
            bluetoothGatt = null
        }
    }

    /**
     * Null when there is no client; the list can be empty until service discovery has finished.
     */
    fun getSupportedGattServices(): List<BluetoothGattService>? {
        return bluetoothGatt?.services
    }

    fun setCharacteristicNotification(
        characteristic: BluetoothGattCharacteristic, enabled: Boolean
    ) {
        // Enabling this locally only routes incoming values to the callback; the device also needs
        // its configuration descriptor written, which the next step does. The logged success needs
        // both, and a null result from a missing client counts as failure.
        val result = bluetoothGatt?.setCharacteristicNotification(characteristic, enabled)

        val writeSuccess = writeNotificationsToCharacteristic(characteristic, enabled)
        SentryLog.i("Set ${characteristic.uuid} notification to $enabled - Success: ${result == true && writeSuccess}")
    }

    private fun writeNotificationsToCharacteristic(characteristic: BluetoothGattCharacteristic, enabled: Boolean): Boolean {
        // Client Characteristic Configuration descriptor
        val descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")) ?: return false
        val properties = characteristic.properties
        // For example, properties 0x12 (read plus notify) give indicate false and notify true.
        // When both bits are set, indication wins.
        val indicate = (properties and BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
        val notify = (properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0
        // Disabling writes the disable value in place of either enable value.
        fun descriptorValue(enableValue: ByteArray) =
            if (enabled) enableValue else BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE
        // Before Android 13, the chosen value is staged on the descriptor and then written; a
        // missing client returns false.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            if (indicate) {
                descriptor.setValue(descriptorValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE))
            } else if (notify) {
                descriptor.setValue(descriptorValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE))
            }
            bluetoothGatt?.writeDescriptor(descriptor) ?: false
        } else {
            // From Android 13, the value goes with the write, which returns a status code. A
            // characteristic with neither bit set returns false without writing, and a null status
            // from a missing client also fails the check below.
            val writeDescriptorStatus =
                if (indicate)
                    bluetoothGatt?.writeDescriptor(
                        descriptor,
                        descriptorValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)
                    )
                else if (notify)
                    bluetoothGatt?.writeDescriptor(
                        descriptor,
                        descriptorValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                    )
                else {
                    SentryLog.e("Error identify or notify not enabled")
                    return false
                }
            if (writeDescriptorStatus != BluetoothStatusCodes.SUCCESS) {
                SentryLog.e("Error writing descriptor - $writeDescriptorStatus")
                return false
            }
            true
        }
    }

    fun writeCharacteristic(characteristic: BluetoothGattCharacteristic, message: String) {
        SentryLog.i("Writing $message")
        // message is read as hex pairs: "0A1F" gives two bytes, 0x0A and 0x1F (10 and 31), and
        // "FF" becomes the signed byte -1. Integer division drops an odd last character, and a
        // pair that is not hex throws NumberFormatException.
        val messageAsBytes = ByteArray(message.length / 2)
        for (i in messageAsBytes.indices) {
            val index = i * 2
            val hexString = message.substring(index, index + 2)
            messageAsBytes[i] = hexString.toInt(16).toByte()
        }
        bluetoothGatt?.let { gatt ->
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                writeTheUnsafeWay(characteristic, messageAsBytes, gatt)
            } else {
                // If the Android 13 call does not return SUCCESS, the write is tried again through
                // writeTheUnsafeWay.
                if (gatt.writeCharacteristic(
                        characteristic, messageAsBytes, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                    ) != BluetoothStatusCodes.SUCCESS
                ) {
                    SentryLog.e("Unable to writeCharacteristic post33")
                    writeTheUnsafeWay(characteristic, messageAsBytes, gatt)
                }
            }
        } ?: run {
            SentryLog.i("BluetoothGatt not initialized")
            return
        }
    }

    /**
     * Older API path: the bytes are staged on the characteristic and then written with its current
     * write type; false means the request was not started.
     */
    private fun writeTheUnsafeWay(characteristic: BluetoothGattCharacteristic, messageAsBytes: ByteArray, gatt: BluetoothGatt) {
        characteristic.setValue(messageAsBytes)
        if (!gatt.writeCharacteristic(characteristic)) {
            SentryLog.e("Unable to writeCharacteristic pre33")
        }
    }
}
