/*
 * Forwards a page's OAuth request to oauthCapture only when oauthUrl, interceptUrl and returnUrl
 * are all non-null, while customHeaders may be null and passes through unchanged.
 */
package io.enode.link.web

import android.webkit.JavascriptInterface

import io.enode.link.scanning.BluetoothScanCallback

internal class OAuthInterface(private val callback: BluetoothScanCallback) {
    @JavascriptInterface
    fun oauth(
        oauthUrl: String?,
        interceptUrl: String?,
        returnUrl: String?,
        customHeaders: String?
    ) {
        oauthUrl?.let {
            interceptUrl?.let {
                returnUrl?.let {
                    callback.oauthCapture(oauthUrl, interceptUrl, returnUrl, customHeaders)
                }
            }
        }
    }
}
