package com.norranor.clients

import android.content.Context
import com.norranor.config.AppConfig
import com.norranor.models.SpotPrice
import com.norranor.utils.QueryParamsUtils
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object SpotPriceClient {
    private const val AREA_PARAM = "area"
    private const val API_KEY_HEADER = "X-Api-Key"

    /**
     * Asks the spot-price API for the area's prices. It blocks on the network, so call it off the
     * main thread. A refused request throws, as does a body that is not a list of SpotPrice.
     */
    fun fetchSpotPrices(context: Context, electricityArea: String): List<SpotPrice> {
        val config = AppConfig.getApiConfig(context).spotPrice
        val requestURL = URL(config.baseUrl + QueryParamsUtils.getRequestParams(mapOf(AREA_PARAM to electricityArea)))
        val httpClient: HttpURLConnection = requestURL.openConnection() as HttpURLConnection
        httpClient.setRequestProperty(API_KEY_HEADER, config.apiKey)
        try {
            // An HTTP error status makes inputStream throw, and the connection is always closed.
            return Json.decodeFromString<List<SpotPrice>>(httpClient.inputStream.bufferedReader().readText())
        } finally {
            httpClient.disconnect()
        }
    }
}
