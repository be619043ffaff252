/*
 * Drives LinkActivity as a host app would, with Robolectric shadows standing in for the Bluetooth
 * adapter, the remote device and the WebView. Construction grants the scan and connect
 * permissions, enables the adapter and registers a created BluetoothLeService so the activity's
 * bind request receives that service's binder. start must run before any member that reads the
 * activity, because the web view, both JavaScript interfaces and the last evaluated script are all
 * looked up through the controller it sets. Each page call is made directly on an interface
 * object, and idle then runs the main-looper work the call posted so the answer reaches the web
 * view.
 */
package io.enode.link.ui

import android.Manifest
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.util.Base64
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import io.enode.link.scanning.BluetoothLeService
import io.enode.link.web.BluetoothInterface
import io.enode.link.web.OAuthInterface
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.UUID
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog

/** The host app's, the page's and the device's parts, each through Robolectric's own API. */
internal class LinkHost {
    val app = RuntimeEnvironment.getApplication()
    val adapter: BluetoothAdapter = BluetoothAdapter.getDefaultAdapter()
    val device: android.bluetooth.BluetoothDevice = adapter.getRemoteDevice(ADDRESS)
    /**
     * Both write and notify properties are set, and the characteristic carries a descriptor at
     * CCC_DESCRIPTOR.
     */
    val characteristic = BluetoothGattCharacteristic(
        CHARACTERISTIC, BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0
    ).apply { addDescriptor(BluetoothGattDescriptor(UUID.fromString(CCC_DESCRIPTOR), 0)) }
    val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        .apply { addCharacteristic(characteristic) }
    /**
     * Until start has run, reading this or any getter built on it throws.
     */
    lateinit var controller: ActivityController<LinkActivity>
    val activity: LinkActivity get() = controller.get()
    /**
     * Expects the web view to be the first child of the content view; the cast fails otherwise.
     */
    val webView get() = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
    val bluetooth get() = shadowOf(webView).getJavascriptInterface("BluetoothInterface") as BluetoothInterface
    val oauth get() = shadowOf(webView).getJavascriptInterface("OAuthInterface") as OAuthInterface
    val lastJs: String? get() = shadowOf(webView).lastEvaluatedJavascript
    /**
     * The newest Gatt opened on the device, so it refers to the latest connection; it throws
     * before any connect because last on an empty list throws.
     */
    val gatt: BluetoothGatt get() = shadowOf(device).bluetoothGatts.last()

    init {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        shadowOf(adapter).setEnabled(true)
        shadowOf(device).setName("Charger")
        // The system creates the service when it is bound, and hands its binder to the activity.
        val serviceIntent = Intent(app, BluetoothLeService::class.java)
        // The service is created before any activity exists, so every bind for this intent returns
        // this one instance's binder.
        val leService = Robolectric.buildService(BluetoothLeService::class.java, serviceIntent).create().get()
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            serviceIntent, ComponentName(app, BluetoothLeService::class.java), leService.onBind(serviceIntent)
        )
    }

    /**
     * Passing null puts a null token extra in place of the default one.
     */
    fun start(token: String? = linkToken(LINK_URL, REDIRECT_URI)): LinkHost = apply {
        val intent = Intent(app, LinkActivity::class.java).putExtra(LinkActivity.EXTRA_LINK_TOKEN, token)
        controller = Robolectric.buildActivity(LinkActivity::class.java, intent).setup()
    }

    /**
     * The device advertises the service beside one that does not; the page asks for the service and
     * the user picks the first device listed. Gives how many devices the picker listed.
     */
    fun requestAndPickDevice(): Int {
        val scanner = shadowOf(adapter.bluetoothLeScanner)
        // This result has no scan record, so it advertises no service; the returned count shows
        // whether the filter left it out.
        scanner.addScanResult(ScanResult(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02"), null, -60, 0L))
        scanner.addScanResult(advertisement(ADDRESS, SERVICE))
        bluetooth.requestDevice("1", """{"filters":[{"services":["$SERVICE"]}],"optionalServices":[]}""")
        // Delivers the scan results and shows the picker that the request posted.
        idle()
        val picker = ShadowAlertDialog.getLatestAlertDialog()
        val listed = picker.listView.adapter.count
        // Builds the first row's view and clicks it, which is how the user's choice reaches the
        // activity.
        picker.listView.adapter.getView(0, null, picker.listView).performClick()
        return listed
    }

    /** The page connects; the device accepts with its one service. */
    fun connect() {
        bluetooth.connect("2", ADDRESS)
        idle()
        // The service and notification permission are set on the Gatt that connect just opened,
        // before the connection is reported, so discovery can find them.
        shadowOf(gatt).addDiscoverableService(service)
        shadowOf(gatt).allowCharacteristicNotification(characteristic)
        shadowOf(gatt).notifyConnection(ADDRESS)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun idleFor(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * Returns the client's decision; true means the client handled the URL instead of the web view
     * loading it.
     */
    fun navigate(url: String) =
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, object : WebResourceRequest {
            override fun getUrl() = Uri.parse(url)
            override fun isForMainFrame() = true
            override fun isRedirect() = false
            override fun hasGesture() = false
            override fun getMethod() = "GET"
            override fun getRequestHeaders() = emptyMap<String, String>()
        })

    fun advertisement(address: String, service: UUID): ScanResult {
        val uuid = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .putLong(service.leastSignificantBits).putLong(service.mostSignificantBits).array()
        // 17 is the length of the advertising structure, the type byte plus the 16 UUID bytes;
        // 0x07 is the standard type for a complete list of 128-bit service UUIDs. Writing the
        // least significant half first, both halves little-endian, places the UUID's 16 bytes in
        // reverse order.
        val record = ScanRecord.parseFromBytes(byteArrayOf(17, 0x07) + uuid)
        return ScanResult(adapter.getRemoteDevice(address), record, -50, 0L)
    }

    companion object {
        const val ADDRESS = "AA:BB:CC:DD:EE:01"
        const val LINK_URL = "https://link.example/start"
        const val REDIRECT_URI = "https://host.example/done?ok=1"
        const val CCC_DESCRIPTOR = "00002902-0000-1000-8000-00805f9b34fb"
        val SERVICE: UUID = UUID.fromString("0000180d-0000-1000-8000-00805f9b34fb")
        val CHARACTERISTIC: UUID = UUID.fromString("00002a37-0000-1000-8000-00805f9b34fb")

        /**
         * NO_WRAP keeps the encoded token on one line with no trailing newline.
         */
        fun linkToken(linkUrl: String, redirectUri: String): String = Base64.encodeToString(
            """{"linkUrl":"$linkUrl","redirectUri":"$redirectUri"}""".toByteArray(), Base64.NO_WRAP
        )
    }
}
