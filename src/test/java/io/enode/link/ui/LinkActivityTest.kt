/*
 * Checks LinkActivity under Robolectric through a LinkHost helper that starts the activity with a
 * token and gives access to its WebView, JS interfaces, Bluetooth adapter, GATT and the last
 * script sent to the page. Most tests make a call the way the page would, idle the looper and
 * compare host.lastJs with the exact AndroidCallbackHandler call expected, so these strings fix
 * the format of every answer. Each test gets a fresh LinkHost from setUp.
 */
package io.enode.link.ui

import android.app.Activity
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattDescriptor
import android.net.Uri
import io.enode.link.model.OAuthHeaders
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class LinkActivityTest {
    private lateinit var host: LinkHost

    @Before
    fun setUp() {
        host = LinkHost()
    }

    @Test
    fun l1_openLoadsTheLinkUrlAndInitialisesTheSdkOnce() {
        host.start()
        val page = shadowOf(host.webView)
        assertEquals(LinkHost.LINK_URL, page.lastLoadedUrl)
        assertTrue(host.webView.settings.javaScriptEnabled)

        // Once the page has loaded, the client checks for AndroidSDKInit; answering true makes it
        // send the init script, which carries sdk_version.
        page.webViewClient.onPageFinished(host.webView, LinkHost.LINK_URL)
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertTrue(host.lastJs!!.contains("sdk_version"))

        // A second load with the same answer sends nothing further, so the last script is still
        // the existence check and the SDK is initialised only once.
        page.webViewClient.onPageFinished(host.webView, LinkHost.LINK_URL)
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals("typeof window['AndroidSDKInit'] === 'function'", host.lastJs)
    }

    @Test
    fun l1_aMalformedTokenEndsTheActivityCancelled() {
        // A non-Base64 string, a valid token with its last eight characters cut off, and a missing
        // extra must each end the activity with RESULT_CANCELED.
        for (token in listOf("not base64 json", LinkHost.linkToken("x", "y").dropLast(8), null)) {
            host.start(token)
            assertTrue(host.activity.isFinishing)
            assertEquals(Activity.RESULT_CANCELED, shadowOf(host.activity).resultCode)
        }
    }

    @Test
    fun l2_reachingTheRedirectUriFinishesWithOk() {
        host.start()
        // Other URLs are not intercepted; only the token's redirect URI is, and reaching it
        // finishes with RESULT_OK.
        assertEquals(false, host.navigate("https://host.example/other"))
        assertTrue(host.navigate(LinkHost.REDIRECT_URI))
        assertTrue(host.activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(host.activity).resultCode)
    }

    @Test
    fun l3_requestDeviceScansWithTheFiltersAndReturnsThePickedDevice() {
        assertEquals(1, host.start().requestAndPickDevice())

        assertTrue("the scan stops once a device is picked", shadowOf(host.adapter.bluetoothLeScanner).activeScans.isEmpty())
        // The answer on channel 1 carries the device's address, name and advertised services as a
        // JSON string.
        assertEquals(
            """AndroidCallbackHandler("1","{\"id\": \"${LinkHost.ADDRESS}\",\"name\": \"Charger\",""" +
                """\"advertisedServices\": [\"${LinkHost.SERVICE}\"]}");""",
            host.lastJs
        )
    }

    @Test
    fun l3_eachRequestedServiceFindsItsDevicesAndUnnamedDevicesStayApart() {
        val scanner = shadowOf(host.adapter.bluetoothLeScanner)
        // Two devices, each advertising one of the two requested UUIDs, must both be listed, and
        // they must stay distinct even though neither has a name.
        scanner.addScanResult(host.advertisement("AA:BB:CC:DD:EE:02", LinkHost.SERVICE))
        scanner.addScanResult(host.advertisement("AA:BB:CC:DD:EE:03", LinkHost.CHARACTERISTIC))
        host.start().bluetooth.requestDevice("1", """{"filters":[{"services":["${LinkHost.SERVICE}","${LinkHost.CHARACTERISTIC}"]}],"optionalServices":[]}""")
        host.idle()

        val listed = ShadowAlertDialog.getLatestAlertDialog().listView.adapter
        assertEquals(2, listed.count)
        assertNotEquals(listed.getItem(0), listed.getItem(1))
    }

    @Test
    fun l3_aNewScanWithinTenSecondsIsNotStoppedByTheOldTimer() {
        host.start().requestAndPickDevice()
        // The first scan's timer would fire at 10 seconds, during the second scan started at 5;
        // that scan must still be running at 11 and be stopped by its own timer by 16.
        host.idleFor(5)
        host.bluetooth.requestDevice("7", """{"filters":[],"optionalServices":[]}""")
        host.idleFor(6)
        assertEquals(1, shadowOf(host.adapter.bluetoothLeScanner).activeScans.size)
        host.idleFor(5)
        assertTrue(shadowOf(host.adapter.bluetoothLeScanner).activeScans.isEmpty())
    }

    @Test
    fun l3_bluetoothOffAnswersRequestDeviceError() {
        // With the adapter disabled, the request is answered at once on the same channel with
        // undefined and an error string.
        shadowOf(host.adapter).setEnabled(false)
        host.start()
        host.bluetooth.requestDevice("1", """{"filters":[],"optionalServices":[]}""")
        assertEquals("""AndroidCallbackHandler("1", undefined, "Bluetooth not available");""", host.lastJs)
    }

    @Test
    fun l4_connectBindsTheServiceAndAnswersConnectedThenDisconnected() {
        host.start().connect()
        // The connected answer on channel 2 carries only the device address.
        assertEquals("""AndroidCallbackHandler("2","${LinkHost.ADDRESS}");""", host.lastJs)

        // A disconnection is answered on the same channel 2 with null and an error.
        shadowOf(host.gatt).notifyDisconnection(LinkHost.ADDRESS)
        host.idle()
        assertEquals("""AndroidCallbackHandler("2", null, "Unable to connect to device");""", host.lastJs)

        host.controller.destroy()
        // Destroying the activity must unbind the single binding the connect made.
        assertEquals(1, shadowOf(host.app).unboundServiceConnections.size)
    }

    @Test
    fun l5_primaryServiceAnswersItsCharacteristicUuids() {
        host.start().connect()
        host.bluetooth.getPrimaryService("3", "conn", LinkHost.SERVICE.toString())
        // The characteristic UUIDs arrive as a JSON array, itself passed as a quoted string.
        assertEquals("""AndroidCallbackHandler("3","[\"${LinkHost.CHARACTERISTIC}\"]");""", host.lastJs)
    }

    @Test
    fun l6_notificationsAreEnabledAndArriveAsHexThenStop() {
        host.start().connect()
        host.bluetooth.startNotifications("4", "conn", LinkHost.SERVICE.toString(), LinkHost.CHARACTERISTIC.toString())
        // Starting notifications must write the standard enable value to the characteristic's
        // descriptor.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, shadowOf(host.gatt).latestWrittenBytes)

        // The bytes 0x0A and -1, that is 0xFF, must reach the page as the lowercase hex string
        // 0aff.
        shadowOf(host.gatt).gattCallback.onCharacteristicChanged(host.gatt, host.characteristic, byteArrayOf(0x0A, -1))
        host.idle()
        assertEquals("""AndroidCallbackHandler("4", "0aff",);""", host.lastJs)

        host.bluetooth.stopNotifications("6", "conn", LinkHost.SERVICE.toString(), LinkHost.CHARACTERISTIC.toString())
        // Stopping is checked both through the LinkKit log line and through the disable value
        // written to the descriptor.
        assertTrue(ShadowLog.getLogsForTag("LinkKit").last().msg.startsWith("Set ${LinkHost.CHARACTERISTIC} notification to false"))
        assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, shadowOf(host.gatt).latestWrittenBytes)
    }

    @Test
    fun l7_writeSendsTheHexAsBytesAndAnswersTheOutcome() {
        host.start().connect()
        // The hex string 0AFF must be written as the two bytes 0x0A and 0xFF; success is answered
        // with an empty string, and a GATT_FAILURE with undefined and an error.
        host.bluetooth.writeValueWithResponse("5", "conn", LinkHost.SERVICE.toString(), LinkHost.CHARACTERISTIC.toString(), "0AFF")
        host.idle()
        assertArrayEquals(byteArrayOf(0x0A, -1), shadowOf(host.gatt).latestWrittenBytes)
        assertEquals("""AndroidCallbackHandler("5", "");""", host.lastJs)

        shadowOf(host.gatt).gattCallback.onCharacteristicWrite(host.gatt, host.characteristic, BluetoothGatt.GATT_FAILURE)
        host.idle()
        assertEquals("""AndroidCallbackHandler("5", undefined,"Unable to write data");""", host.lastJs)
    }

    @Test
    fun l8_oauthLoadsWithTheMatchingHeadersAndRewritesTheReturn() {
        host.start()
        // Entries are tried in order and each regex is matched against the whole URL, so only the
        // second entry applies to vendor.example.
        val headers = """{"headers":[{"regex":"https://other\\..*","set":{"X-No":"1"}},""" +
            """{"regex":"https://vendor\\.example/.*","set":{"User-Agent":"VendorApp","X-Client":"link"}}]}"""
        host.oauth.oauth("https://vendor.example/auth", "https://cb.example/", "https://link.example/return?state=ours", headers)
        assertEquals("https://vendor.example/auth", shadowOf(host.webView).lastLoadedUrl)
        // User-Agent is taken out of the map and into the WebView's settings, so X-Client is the
        // only extra header sent.
        assertEquals(mapOf("X-Client" to "link"), shadowOf(host.webView).lastAdditionalHttpHeaders)
        assertEquals("VendorApp", host.webView.settings.userAgentString)

        // The intercepted callback is rewritten onto returnUrl: returnUrl's own state stays, the
        // vendor's state moves to state_vendor, and code keeps its exact value, so a%2Fb%3D%2B%20c
        // reads back as a/b=+ c, with the plus not turned into a space.
        assertTrue(host.navigate("https://cb.example/?code=a%2Fb%3D%2B%20c&state=theirs"))
        val returned = Uri.parse(shadowOf(host.webView).lastLoadedUrl)
        assertEquals("ours", returned.getQueryParameter("state"))
        assertEquals("theirs", returned.getQueryParameter("state_vendor"))
        assertEquals("a/b=+ c", returned.getQueryParameter("code"))
    }

    @Test
    fun l8_missingOrMalformedHeadersLoadWithoutCustomHeaders() {
        host.start()
        for (headers in listOf(null, "not json")) {
            // The query differs in each pass, so each load can be told apart in lastLoadedUrl.
            host.oauth.oauth("https://vendor.example/auth?n=$headers", "https://cb.example/", "https://link.example/return", headers)
            assertEquals("https://vendor.example/auth?n=$headers", shadowOf(host.webView).lastLoadedUrl)
            assertEquals(emptyMap<String, String>(), shadowOf(host.webView).lastAdditionalHttpHeaders)
        }
    }

    @Test
    fun l9_rejectIsLogged() {
        host.start()
        // reject must only log the reason under the LinkKit tag, in the form shown.
        host.bluetooth.reject("user cancelled")
        assertEquals("BI - reject - user cancelled;", ShadowLog.getLogsForTag("LinkKit").last().msg)
    }

    @Test
    fun customHeadersComeFromTheFirstEntryMatchingTheWholeUrl() {
        val headers = OAuthHeaders(
            """{"headers":[{"set":{"X-A":"none"}},{"regex":"https://a\\.example/.*","set":{"User-Agent":"UA","X-A":"1"}},""" +
                """{"regex":"https://a\\.example/x","set":{"X-A":"2"}}]}"""
        )
        val first = headers.getCustomHeadersForUrl("https://a.example/x")
        assertEquals("UA", first.userAgent)
        assertEquals(mapOf("X-A" to "1"), first.headers)

        // This URL contains a matching part but does not match as a whole, so no user agent and no
        // headers are set.
        val none = headers.getCustomHeadersForUrl("https://b.example/https://a.example/x")
        assertNull(none.userAgent)
        assertNull(none.headers)
    }
}
