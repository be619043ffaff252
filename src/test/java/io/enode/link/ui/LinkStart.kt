package io.enode.link.ui

import io.enode.link.ui.LinkHost.Companion.CHARACTERISTIC
import io.enode.link.ui.LinkHost.Companion.SERVICE
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The SDK's example, run from the README: a host app starts LinkActivity with a link token, the
 * Link page's calls are made as the page makes them, Robolectric's Bluetooth shadows are the
 * device, and each answer the activity evaluated is printed. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class LinkStart {
    @Test
    fun linkADevice() {
        val host = LinkHost().start()
        val page = shadowOf(host.webView)
        println("loaded:       ${page.lastLoadedUrl}")
        page.webViewClient.onPageFinished(host.webView, page.lastLoadedUrl)
        page.lastEvaluatedJavascriptCallback.onReceiveValue("true")
        println("page loaded:  ${host.lastJs}")

        host.requestAndPickDevice()
        println("device:       ${host.lastJs}")
        host.connect()
        println("connect:      ${host.lastJs}")
        host.bluetooth.getPrimaryService("3", "conn", SERVICE.toString())
        println("service:      ${host.lastJs}")
        host.bluetooth.startNotifications("4", "conn", SERVICE.toString(), CHARACTERISTIC.toString())
        shadowOf(host.gatt).gattCallback.onCharacteristicChanged(host.gatt, host.characteristic, byteArrayOf(0x01, 0x48))
        host.idle()
        println("notified:     ${host.lastJs}")
        host.bluetooth.writeValueWithResponse("5", "conn", SERVICE.toString(), CHARACTERISTIC.toString(), "0AFF")
        host.idle()
        println("written:      ${host.lastJs} (bytes ${shadowOf(host.gatt).latestWrittenBytes.joinToString { "%02x".format(it) }})")

        host.oauth.oauth(
            "https://vendor.example/auth", "https://cb.example/", "https://link.example/return",
            """{"headers":[{"regex":"https://vendor\\.example/.*","set":{"User-Agent":"VendorApp","X-Client":"link"}}]}"""
        )
        println("oauth:        ${page.lastLoadedUrl} headers ${page.lastAdditionalHttpHeaders} user agent ${host.webView.settings.userAgentString}")
        host.navigate("https://cb.example/?code=abc")
        println("oauth return: ${page.lastLoadedUrl}")
        host.navigate(LinkHost.REDIRECT_URI)
        println("finished:     ${host.activity.isFinishing}, result ${shadowOf(host.activity).resultCode}")
    }
}
