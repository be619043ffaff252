/*
 * Defines what a host supplies to the scanning code: BluetoothScanner reports scanningStarted,
 * scanningEnded and newScanResults through it, and the other methods carry channel-keyed requests
 * for scanning, connecting, GATT services, notifications, writes and OAuth capture.
 */
package io.enode.link.scanning

import io.enode.link.model.BluetoothDevice
import io.enode.link.model.BluetoothScanFilters

internal interface BluetoothScanCallback {
    fun startScanner(channel: String?, filters: List<BluetoothScanFilters>?)
    fun scanningStarted()
    fun connectToDevice(channel: String?, deviceId: String)
    fun oauthCapture(oAuthUrl: String, interceptUrl: String, returnUrl: String, customHeaders: String?)
    fun getPrimaryService(channel: String?, serviceId: String)
    fun scanningEnded()
    /**
     * Receives the whole accumulated set each time, not just the newest device.
     */
    fun newScanResults(devices: Set<BluetoothDevice?>)
    fun startNotifications(channel: String, serviceId: String, characteristicId: String?)
    fun stopNotifications(channel: String, serviceId: String, characteristicId: String?)
    fun writeValueWithResponse(channel: String?, serviceId: String, characteristicId: String?, message: String)
}
