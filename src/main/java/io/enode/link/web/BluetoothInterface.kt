/*
 * Bridges Web Bluetooth-style requests from page JavaScript to native code. Each method logs its
 * raw arguments through SentryLog, silently drops the call if a required argument is null, and
 * otherwise forwards to the BluetoothScanCallback given at construction. The class keeps no state
 * of its own, so scanning, connection and characteristic state live in the callback, and results
 * reach the page only through it. No call order is checked here; sequencing such as connecting
 * before getPrimaryService is left to the callback.
 */
package io.enode.link.web

import android.webkit.JavascriptInterface

import io.enode.link.model.RequestDeviceRequest
import io.enode.link.scanning.BluetoothScanCallback
import io.enode.link.util.SentryLog

import kotlinx.serialization.json.Json

internal class BluetoothInterface(private val callback: BluetoothScanCallback) {

    /**
     * JavascriptInterface methods are invoked by page script on a WebView background thread, not
     * the main thread, so the callback must tolerate that.
     */
    @JavascriptInterface
    fun requestDevice(channel: String?, jsonData: String?) {
        SentryLog.i("BI - requestDevice - $channel; $jsonData;")

        jsonData?.let {
            // The default Json settings are used, so malformed JSON or unknown keys throw out of
            // requestDevice and no scan starts; only request.filters is passed on.
            val request = Json.decodeFromString(RequestDeviceRequest.serializer(), it)
            callback.startScanner(channel, request.filters)
        }
    }

    @JavascriptInterface
    fun connect(channel: String?, deviceId: String?) {
        SentryLog.i("BI - connect - $channel; $deviceId;")

        deviceId?.let {
            callback.connectToDevice(channel, deviceId)
        }
    }

    @JavascriptInterface
    fun getPrimaryService(
        channel: String?,
        connectionId: String?,
        serviceId: String?
    ) {
        SentryLog.i("BI - getPrimaryService - $channel; $connectionId; $serviceId;")

        serviceId?.let {
            callback.getPrimaryService(channel, serviceId)
        }
    }

    @JavascriptInterface
    fun startNotifications(
        channel: String?,
        connectionId: String?,
        serviceId: String?,
        characteristicId: String?
    ) {
        SentryLog.i("BI - startNotifications - $channel; $connectionId; $serviceId; $characteristicId;")

        // Unlike the other forwarding methods, the notification calls also require a non-null
        // channel.
        channel?.let {
            serviceId?.let {
                characteristicId?.let {
                    callback.startNotifications(channel, serviceId, characteristicId)
                }
            }
        }
    }

    @JavascriptInterface
    fun stopNotifications(
        channel: String?,
        connectionId: String?,
        serviceId: String?,
        characteristicId: String?
    ) {
        SentryLog.i("BI - stopNotifications - $channel; $connectionId; $serviceId; $characteristicId;")

        channel?.let {
            serviceId?.let {
                characteristicId?.let {
                    callback.stopNotifications(channel, serviceId, characteristicId)
                }
            }
        }
    }

    @JavascriptInterface
    fun writeValueWithResponse(
        channel: String?,
        connectionId: String?,
        serviceId: String?,
        characteristicId: String?,
        message: String?
    ) {
        SentryLog.i("BI - writeValueWithResponse - $channel; $connectionId; $serviceId; $characteristicId; $message;")

        serviceId?.let {
            characteristicId?.let {
                message?.let {
                    callback.writeValueWithResponse(channel, serviceId, characteristicId, message)
                }
            }
        }
    }

    @JavascriptInterface
    fun reject(reason: String?) {
        // Only logs the reason; nothing is forwarded to the callback.
        SentryLog.i("BI - reject - $reason;")
    }

}
