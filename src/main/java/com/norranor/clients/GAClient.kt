/*
 * Reports each spot-price fetch as one Google Analytics Measurement Protocol event hit. The
 * tracking id comes from AppConfig, and nothing is sent when it is empty. The client id is a
 * random UUID stored once per installation, so repeated hits count as the same client. The request
 * is a blocking HTTP GET on the calling thread.
 */
package com.norranor.clients

import android.content.Context
import com.norranor.config.AppConfig
import com.norranor.utils.QueryParamsUtils
import com.norranor.utils.SharedPreferencesStorage
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID

object GAClient {
    private const val HIT_TYPE = "event"
    private const val PROTOCOL_VERSION = "1"
    private const val USER_AGENT_PROPERTY = "http.agent"
    private const val GA_URL = "https://www.google-analytics.com/collect"
    private const val APP_NAME = "Mitt Norranor"
    private const val APP_ID = "my-norranor-app-se-dev"
    private const val EVENT_CATEGORY = "SpotPriceWidget"
    private const val EVENT_ACTION = "Fetch"
    private const val EVENT_LABEL = "SpotPriceWidgetFetchedData"

    fun trackSpotPriceFetching(context: Context) {
        val trackingId = AppConfig.getApiConfig(context).googleAnalytics.propertyId

        if (trackingId.isNotEmpty()) {
            val clientId = getInstallationId(context)
            // The version is cut at its first hyphen, so "1.4.0-beta" becomes "1.4.0". A null
            // version is sent as an empty av value.
            val versionName = AppConfig.getAppVersion(context)?.split("-")?.get(0)
            val requestURL = URL(GA_URL + getRequestParams(trackingId, clientId, versionName))
            val httpClient: HttpURLConnection = requestURL.openConnection() as HttpURLConnection
            try {
                // The response body is read and discarded. A failing request throws here, and the
                // exception reaches the caller after disconnect runs.
                httpClient.inputStream.bufferedReader().readText()
            } finally {
                httpClient.disconnect()
            }
        }
    }

    private fun getRequestParams(trackingId: String, clientId: String, versionName: String?): String {
        // The user agent comes from the http.agent system property, or is empty if that is unset.
        // A HashMap keeps no key order, so the order of parameters in the query is not fixed.
        return QueryParamsUtils.getRequestParams(
            hashMapOf(
                "v" to PROTOCOL_VERSION,
                "tid" to trackingId,
                "cid" to clientId,
                "t" to HIT_TYPE,
                "aid" to APP_ID,
                "an" to APP_NAME,
                "av" to versionName.orEmpty(),
                "ua" to System.getProperty(USER_AGENT_PROPERTY).orEmpty(),
                "ec" to EVENT_CATEGORY,
                "ea" to EVENT_ACTION,
                "el" to EVENT_LABEL,
            )
        )
    }

    private fun getInstallationId(context: Context): String {
        var randomId = SharedPreferencesStorage.getInstallationId(context)

        // An empty stored id counts as absent. The first call creates and saves a UUID, and later
        // calls return that same id until storage is cleared.
        if (randomId == "") {
            randomId = UUID.randomUUID().toString()
            SharedPreferencesStorage.saveInstallationId(context, randomId)
        }

        return randomId
    }
}
