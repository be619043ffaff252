package io.enode.link.ui

import android.net.Uri
import android.os.Build
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import io.enode.link.model.BluetoothDevice
import io.enode.link.util.SentryLog

/**
 * Bridges the Link UI page to native code. Results go to the page's
 * AndroidCallbackHandler(channel, result, error), using channel ids set from outside, and a null
 * channel is inserted as the text null.
 */
class BluetoothWebViewClient(private val callback: RedirectCallback) : WebViewClient() {
    private var haveInitializedSdk: Boolean = false
    var linkFinishedRedirectUrl: String? = null
    var requestDeviceCallbackChannel: String? = null
    var connectDeviceCallbackChannel: String? = null
    var writeValueCallbackChannel: String? = null
    var startNotificationCallbackChannel: String? = null
    var getPrimaryServiceCallbackChannel: String? = null
    private var oAuthInterceptUrl: String? = null
    private var oAuthReturnUrl: String? = null

    interface RedirectCallback {
        fun redirectSuccess()
    }

    /**
     * After page has loaded from websitelink, attempt to load final part of SDK.
     *
     * @param view current webview
     * @param url website url
     */
    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        initAndroidSdk(view)
    }

    /**
     * Intercept url before loading. Checks for the link finished redirect url and OAuth urls.
     *
     * @param view current view
     * @param request request whose url is checked
     */
    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        // This is an exact string match, query included. A null request compares as the text
        // "null".
        if (request?.url.toString() == linkFinishedRedirectUrl) {
            callback.redirectSuccess()
            return true // Return true to indicate that the URL has been handled
        }
        // If we're in the middle of OAuth authentication, reset the user agent
        // and load the rewritten return url
        oAuthInterceptUrl?.let { interceptUrl ->
            request?.url.toString().let {
                // A substring match, so any URL containing the intercept URL is taken over.
                if (it.contains(interceptUrl)) {
                    Log.i("LinkKit", "Intercepting $it")
                    val newReturnUrl = generateOAuthReturnUrl(it)
                    if (newReturnUrl != null) {
                        Log.i("LinkKit", "Loading $newReturnUrl")
                        // The return page is a new page, so SDK init must be allowed to run again.
                        // A null user agent restores the WebView default.
                        haveInitializedSdk = false
                        view?.settings?.userAgentString = null
                        view?.loadUrl(newReturnUrl)
                        // Without a stored return URL this falls through to false and the
                        // intercepted URL loads normally.
                        return true
                    }
                }
            }
        }
        return false
    }

    /**
     * Override the URL result before Link UI finishes the oAuth process.
     */
    private fun generateOAuthReturnUrl(interceptedUrl: String): String? {
        val oAuthReturnUrl = this.oAuthReturnUrl ?: return null

        val interceptedParams = getUrlParams(interceptedUrl)
        val returnedParams = getUrlParams(oAuthReturnUrl)

        // Copy over vendor parameters, rewriting keys that conflict using "_vendor".
        val newParams = mutableMapOf<String, String>()
        for ((key, value) in interceptedParams) {
            // Worked example: intercepted code=abc&state=x with a return URL holding state=y gives
            // code=abc&state_vendor=x appended after state=y, so the return URL's own values are
            // never shadowed.
            if (key in returnedParams) {
                newParams["${key}_vendor"] = value
            } else {
                newParams[key] = value
            }
        }

        // Create a new URL
        return appendParamsToReturnUrl(oAuthReturnUrl, newParams)
    }

    /**
     * Append oAuth params (if any) to url.
     */
    private fun appendParamsToReturnUrl(returnUrl: String, params: Map<String, String>): String {
        val uriBuilder = Uri.parse(returnUrl).buildUpon()

        for ((key, value) in params) {
            // Append the parameters; appendQueryParameter encodes them.
            uriBuilder.appendQueryParameter(
                key,
                value
            )
        }

        // Build the final URL.
        return uriBuilder.build().toString()
    }

    /**
     * Get url params.
     */
    fun getUrlParams(url: String): Map<String, String> {
        val params = mutableMapOf<String, String>()

        // Parse parameters from the incoming URL.
        val uri = Uri.parse(url)

        // Get the set of parameter names.
        val paramNames = uri.queryParameterNames

        // Iterate through the parameter names and retrieve their values.
        for (paramName in paramNames) {
            // A repeated name keeps only its first value.
            val paramValue = uri.getQueryParameter(paramName)
            if (paramValue != null) {
                // Store the parameter and its value in the map.
                params[paramName] = paramValue
            }
        }
        return params
    }


    /**
     * Safety check. Only attempt to load SDK once Link UI has fully loaded.
     *
     * @param view current view
     */
    private fun initAndroidSdk(view: WebView?) {
        SentryLog.e("Attempting to init SDK...")
        initOnceLinkUiFullyLoaded(view)
    }

    private fun initOnceLinkUiFullyLoaded(view: WebView?) {
        view?.evaluateJavascript(
            "typeof window['AndroidSDKInit'] === 'function'"
        ) { s ->
            if (s == "true") {
                informLinkUiWeAreAnSdk(view)
            }
        }
    }

    /**
     * Manually load AndroidSdk onto page.
     *
     * @param view current view
     */
    private fun informLinkUiWeAreAnSdk(view: WebView?) {
        // onPageFinished can fire more than once, so AndroidSDKInit runs at most once until an
        // OAuth reload clears the flag.
        if (haveInitializedSdk) return
        haveInitializedSdk = true

        view?.evaluateJavascript("AndroidSDKInit();", null)
        // This must follow AndroidSDKInit(). Object.assign throws if window._LINK_UI_SDK is still
        // undefined.
        view?.evaluateJavascript(getVersionInfo(), null)
        SentryLog.i("SDK successfully initiated")
    }

    /**
     * Build JavaScript that passes OS/SDK version info to Website Link.
     */
    private fun getVersionInfo(): String {
        return "Object.assign(window._LINK_UI_SDK, {" +
            "  os: \"android\"," +
            "  sdk_version: \"0.9.0\"," +
            "  os_version: \"${Build.VERSION.SDK_INT}\"});"
    }


    /**
     * Return Bluetooth not available error to Website Link.
     *
     * @param view current view
     */
    fun returnRequestDeviceError(view: WebView?) {
        SentryLog.i("Error requesting device")

        val js = "AndroidCallbackHandler(\"$requestDeviceCallbackChannel\", " +
            "undefined, \"Bluetooth not available\");"
        view?.evaluateJavascript(js, null)
    }

    /**
     * Return device data to Website Link via callback. Returned information is used to make various
     * btle requests.
     *
     * @param view current view
     * @param device device data to return to Link UI
     */
    fun returnRequestedDevice(view: WebView?, device: BluetoothDevice?) {
        SentryLog.i("Returning $device")

        // Backslashes are escaped before quotes so the added backslashes are not doubled again.
        // For example, x"y\z becomes x\"y\\z inside the JavaScript string.
        val data = device.toString().replace("\\", "\\\\").replace("\"", "\\\"")
        val js = "AndroidCallbackHandler(\"$requestDeviceCallbackChannel\"," +
            "\"$data\");"

        view?.evaluateJavascript(js, null)
    }

    /**
     * Send connected device address back to WebsiteLink via callback.
     *
     * @param view current view
     * @param deviceAddress device data to return to Link UI
     */
    fun returnConnectedDevice(view: WebView?, deviceAddress: String?) {
        SentryLog.i("Connected $deviceAddress")

        val js = "AndroidCallbackHandler(\"$connectDeviceCallbackChannel\",\"$deviceAddress\");"

        view?.evaluateJavascript(js, null)
    }

    /**
     * Return error if device is unable to connect.
     *
     * @param view current view
     */
    fun returnDisconnectedDevice(view: WebView?) {
        SentryLog.i("Return disconnected device")

        val js =
            "AndroidCallbackHandler(\"$connectDeviceCallbackChannel\", " +
                "null, \"Unable to connect to device\");"
        view?.evaluateJavascript(js, null)
    }

    /**
     * Return primary service list to Website Link via callback.
     *
     *
     * @param view current view
     * @param charIds json array containing list of services
     */
    fun returnPrimaryService(view: WebView?, charIds: String?) {
        SentryLog.i("Primary Services $charIds")

        // Quotes are escaped so the JSON array fits inside a JavaScript string literal. A null
        // list is sent as the text "null".
        val data = charIds.toString().replace("\"", "\\\"")
        val js = "AndroidCallbackHandler(\"$getPrimaryServiceCallbackChannel\",\"$data\");"

        view?.evaluateJavascript(js, null)
    }

    /**
     * Return data from service read to Website Link via callback. Data should be in hex.
     *
     *
     * @param view current view
     * @param data value from reading device
     */
    fun returnDataRead(view: WebView?, data: String?) {
        SentryLog.i("Data read from device: $data")

        // Null data is sent as an empty string.
        val value = data ?: ""

        val js = "AndroidCallbackHandler(\"$startNotificationCallbackChannel\", " +
            "\"$value\",);"
        view?.evaluateJavascript(js, null)
    }

    /**
     * Return result of writing data to the device to Website Link via callback.
     *
     * @param view current view
     * @param success result of writing data to device
     */
    fun returnDataWritten(view: WebView?, success: Boolean) {
        SentryLog.i("Response from data written. Success: $success")

        // Success sends an empty-string result. Failure sends an undefined result plus an error
        // message.
        val js = if (success) "AndroidCallbackHandler(\"$writeValueCallbackChannel\", \"\");"
        else "AndroidCallbackHandler(\"$writeValueCallbackChannel\", undefined," +
            "\"Unable to write data\");"

        view?.evaluateJavascript(js, null)
    }

    /**
     * Store an oAuth intercept and return urls to handle oAuth issues.
     *
     * @param interceptUrl url to intercept during oAuth
     * @param returnUrl final return url back to Link UI
     */
    fun setOAuthUrls(interceptUrl: String, returnUrl: String) {
        oAuthInterceptUrl = interceptUrl
        oAuthReturnUrl = returnUrl
    }
}
