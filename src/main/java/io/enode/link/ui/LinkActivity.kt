/*
 * Hosts the Link UI page in a WebView and does the native side of the page's Bluetooth and OAuth
 * requests. The JavaScript interfaces are built on this activity, and its overrides move each
 * request onto the UI thread and answer through BluetoothWebViewClient, which holds the callback
 * channel for each kind of request. A device request scans through BluetoothScanner, lists results
 * in an AlertDialog picker and returns the picked device. A connect binds BluetoothLeService the
 * first time and connects once the binder arrives. Later GATT events come back as broadcasts to
 * gattReceiver. Service and characteristic lookups go through the bound service, so they find
 * nothing before a connect has bound it.
 */
package io.enode.link.ui

import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothGattCharacteristic
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.webkit.WebView
import androidx.core.content.ContextCompat
import io.enode.link.model.BluetoothDevice
import io.enode.link.model.BluetoothScanFilters
import io.enode.link.model.CustomHeaders
import io.enode.link.model.LinkToken
import io.enode.link.model.OAuthHeaders
import io.enode.link.picker.BluetoothDeviceAdapter
import io.enode.link.scanning.BluetoothConstants
import io.enode.link.scanning.BluetoothLeService
import io.enode.link.scanning.BluetoothScanCallback
import io.enode.link.scanning.BluetoothScanner
import io.enode.link.scanning.LocalBinder
import io.enode.link.web.BluetoothInterface
import io.enode.link.web.OAuthInterface
import org.json.JSONArray

/**
 * The SDK's screen: a host app starts it with a Base64 link token in EXTRA_LINK_TOKEN. It shows
 * the Link UI page and answers the page's Bluetooth and OAuth calls. It ends with RESULT_OK once the
 * page reaches the token's redirectUri, and with RESULT_CANCELED for a malformed token.
 */
class LinkActivity : Activity(), BluetoothScanCallback, BluetoothWebViewClient.RedirectCallback {

    private lateinit var webView: WebView
    private lateinit var client: BluetoothWebViewClient
    private lateinit var scanner: BluetoothScanner
    private lateinit var deviceAdapter: BluetoothDeviceAdapter
    /**
     * The picker of the current scan; each scanningStarted replaces it, and picking a device
     * dismisses it.
     */
    private var picker: AlertDialog? = null
    /**
     * True between scanningStarted and scanningEnded, so a pick made while the scan still runs
     * also stops the scan.
     */
    private var scanning = false
    /**
     * Set from the binder in onServiceConnected and cleared if the service goes away; while it is
     * null, a connect has to bind first.
     */
    private var leService: BluetoothLeService? = null
    /**
     * Records whether bindService succeeded, so onDestroy unbinds only a binding that exists and
     * repeated connects bind no more than once.
     */
    private var serviceBound = false
    /**
     * The address from the page's latest connect request; connect reads it, and so does the answer
     * to GATT_CONNECTED.
     */
    private var deviceAddress: String? = null

    /**
     * Binding completes asynchronously, so the connect the page asked for in connectToDevice is
     * carried out here, once the LocalBinder hands over the service.
     */
    private val serviceConnection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, binder: IBinder?) {
            val service = (binder as LocalBinder).service
            leService = service
            connect(service)
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            leService = null
        }
    }

    /**
     * Turns BluetoothLeService broadcasts into answers to the page; only the four actions added to
     * the filter in onCreate arrive, and a write whose success extra is missing counts as failed.
     */
    private val gattReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BluetoothConstants.ACTION_GATT_CONNECTED -> client.returnConnectedDevice(webView, deviceAddress)
                BluetoothConstants.ACTION_GATT_DISCONNECTED -> client.returnDisconnectedDevice(webView)
                BluetoothConstants.ACTION_DATA_AVAILABLE ->
                    client.returnDataRead(webView, intent.getStringExtra(BluetoothConstants.INTENT_DATA))
                BluetoothConstants.ACTION_DATA_WRITTEN ->
                    client.returnDataWritten(webView, intent.getBooleanExtra(BluetoothConstants.INTENT_SUCCESS, false))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra becomes an empty string, so it is rejected the same way as a malformed
        // token; the tests check that a null extra, a non-Base64 string and a truncated token each
        // end with RESULT_CANCELED.
        val linkToken = try {
            LinkToken(intent.getStringExtra(EXTRA_LINK_TOKEN) ?: "")
        } catch (e: IllegalArgumentException) {
            setResult(RESULT_CANCELED)
            finish()
            // Returning here leaves webView uninitialised, which onDestroy checks before it cleans
            // up.
            return
        }

        client = BluetoothWebViewClient(this)
        // The client compares navigations with this URI and calls redirectSuccess on a match.
        client.linkFinishedRedirectUrl = linkToken.redirectUri
        scanner = BluetoothScanner(this, this)
        // Picking a device closes the picker, stops a scan that is still running and answers the
        // page's device request with that device.
        deviceAdapter = BluetoothDeviceAdapter(this, android.R.layout.simple_list_item_1) { device ->
            picker?.dismiss()
            if (scanning) scanner.scanLeDevice()
            client.returnRequestedDevice(webView, device)
        }

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.webViewClient = client
        webView.addJavascriptInterface(BluetoothInterface(this), "BluetoothInterface")
        webView.addJavascriptInterface(OAuthInterface(this), "OAuthInterface")
        setContentView(webView)

        val filter = IntentFilter()
        listOf(
            BluetoothConstants.ACTION_GATT_CONNECTED,
            BluetoothConstants.ACTION_GATT_DISCONNECTED,
            BluetoothConstants.ACTION_DATA_AVAILABLE,
            BluetoothConstants.ACTION_DATA_WRITTEN
        ).forEach { filter.addAction(it) }
        // Not exported, so broadcasts sent by other apps cannot reach gattReceiver.
        ContextCompat.registerReceiver(this, gattReceiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED)

        // The URL is loaded last, so the receiver and both interfaces are in place before the page
        // can call into them.
        webView.loadUrl(linkToken.linkUrl!!)
    }

    override fun onDestroy() {
        // webView is uninitialised only when onCreate returned on a bad token; then neither the
        // receiver nor a binding exists, and unregisterReceiver would throw for a receiver that
        // was never registered.
        if (::webView.isInitialized) {
            unregisterReceiver(gattReceiver)
            if (serviceBound) unbindService(serviceConnection)
        }
        super.onDestroy()
    }

    override fun redirectSuccess() {
        setResult(RESULT_OK)
        finish()
    }

    /**
     * runOnUiThread moves the work onto the UI thread, where the WebView and dialogs must be used;
     * the callback channel is stored first, so the answer goes to this request.
     */
    override fun startScanner(channel: String?, filters: List<BluetoothScanFilters>?) = runOnUiThread {
        client.requestDeviceCallbackChannel = channel
        // A false result, as when Bluetooth is off, answers the page with an error at once and
        // opens no picker.
        if (!scanner.scanLeDevice(filters)) {
            client.returnRequestDeviceError(webView)
        }
    }

    override fun scanningStarted() = runOnUiThread {
        scanning = true
        // A new dialog is shown for each scan, but deviceAdapter is shared, so the list fills in
        // as results arrive.
        picker = AlertDialog.Builder(this)
            .setTitle("Searching for devices…")
            .setAdapter(deviceAdapter, null)
            .show()
    }

    override fun scanningEnded() = runOnUiThread {
        scanning = false
        // Only the title changes, so the user can still choose among the devices already found.
        picker?.setTitle("Select a device")
    }

    override fun newScanResults(devices: Set<BluetoothDevice?>) {
        // Copied on the calling thread, so the update posted to the UI thread does not see later
        // changes to the caller's set.
        val found = devices.toSet()
        runOnUiThread { deviceAdapter.updateData(found) }
    }

    override fun connectToDevice(channel: String?, deviceId: String) = runOnUiThread {
        client.connectDeviceCallbackChannel = channel
        deviceAddress = deviceId
        val service = leService
        // A bound service connects at once; otherwise bind only once, so repeated calls before the
        // binder arrives simply update deviceAddress, and onServiceConnected connects to the
        // latest one.
        if (service != null) {
            connect(service)
        } else if (!serviceBound) {
            // The connection is made once the service is bound, in onServiceConnected.
            serviceBound = bindService(Intent(this, BluetoothLeService::class.java), serviceConnection, BIND_AUTO_CREATE)
        }
    }

    /**
     * deviceAddress is set in connectToDevice before any bind, so it is non-null here. A failed
     * initialize or connect is answered as a disconnect, while success is answered later by the
     * GATT_CONNECTED broadcast.
     */
    private fun connect(service: BluetoothLeService) {
        service.intentPackageName = packageName
        if (!service.initialize() || !service.connect(deviceAddress!!)) {
            client.returnDisconnectedDevice(webView)
        }
    }

    override fun getPrimaryService(channel: String?, serviceId: String) = runOnUiThread {
        client.getPrimaryServiceCallbackChannel = channel
        // Null when no service is bound or the service UUID is unknown; that null is passed on to
        // returnPrimaryService in place of the JSON array of characteristic UUIDs.
        val characteristicIds = findService(serviceId)?.characteristics?.map { it.uuid.toString() }
        client.returnPrimaryService(webView, characteristicIds?.let { JSONArray(it).toString() })
    }

    override fun startNotifications(channel: String, serviceId: String, characteristicId: String?) = runOnUiThread {
        client.startNotificationCallbackChannel = channel
        // An unknown service or characteristic, or no bound service, does nothing and sends no
        // answer.
        findCharacteristic(serviceId, characteristicId)?.let { leService?.setCharacteristicNotification(it, true) }
    }

    override fun stopNotifications(channel: String, serviceId: String, characteristicId: String?) = runOnUiThread {
        findCharacteristic(serviceId, characteristicId)?.let { leService?.setCharacteristicNotification(it, false) }
    }

    override fun writeValueWithResponse(channel: String?, serviceId: String, characteristicId: String?, message: String) =
        runOnUiThread {
            client.writeValueCallbackChannel = channel
            // The message goes on as the page sent it; the write test shows the hex string 0AFF
            // arriving at GATT as the bytes 0x0A and 0xFF.
            findCharacteristic(serviceId, characteristicId)?.let { leService?.writeCharacteristic(it, message) }
        }

    override fun oauthCapture(oAuthUrl: String, interceptUrl: String, returnUrl: String, customHeaders: String?) =
        runOnUiThread {
            // Gives the client the callback URL to watch for and the URL to send the page back to.
            client.setOAuthUrls(interceptUrl, returnUrl)
            // Malformed header JSON throws IllegalArgumentException and falls back to an empty
            // CustomHeaders; the tests show that a null value also loads with no extra headers.
            val headers = try {
                OAuthHeaders(customHeaders).getCustomHeadersForUrl(oAuthUrl)
            } catch (e: IllegalArgumentException) {
                CustomHeaders()
            }
            // A matching User-Agent is set on the WebView's settings, so it also applies to later
            // loads; the other headers go only with this request.
            headers.userAgent?.let { webView.settings.userAgentString = it }
            webView.loadUrl(oAuthUrl, headers.headers ?: emptyMap())
        }

    /**
     * UUIDs are compared ignoring case, so the page may send either upper- or lower-case ids.
     */
    private fun findService(serviceId: String) =
        leService?.getSupportedGattServices()?.find { it.uuid.toString().equals(serviceId, ignoreCase = true) }

    /**
     * A null characteristicId matches nothing, since a string never equals null.
     */
    private fun findCharacteristic(serviceId: String, characteristicId: String?): BluetoothGattCharacteristic? =
        findService(serviceId)?.characteristics?.find { it.uuid.toString().equals(characteristicId, ignoreCase = true) }

    companion object {
        /**
         * Key of the intent extra that carries the Base64 link token.
         */
        const val EXTRA_LINK_TOKEN = "io.enode.link.LINK_TOKEN"
    }
}
