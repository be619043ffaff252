/*
 * Holds the app-wide spot price state and refreshes it from stored prices or the network.
 * loadSavedSpotPrices restores saved prices only while the state is INITIAL, and getSpotPrices
 * replaces the state with a fetched result. A successful fetch saves its prices and a failed one
 * removes them, so a restore only returns data from the last successful fetch.
 */
package com.norranor.services

import android.content.Context
import com.norranor.clients.GAClient
import com.norranor.clients.SpotPriceClient
import com.norranor.models.SpotPriceData
import com.norranor.models.Status
import com.norranor.utils.SharedPreferencesStorage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object SpotPriceFetcher {
    var spotPrices: SpotPriceData = SpotPriceData(Status.INITIAL, emptyList())
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.IO)

    fun isInitial(): Boolean =
        spotPrices.status == Status.INITIAL

    val hasData: Boolean
        get() = spotPrices.data.isNotEmpty()

    fun loadSavedSpotPrices(context: Context) {
        // Saved prices are restored only before any fetch has changed the state, and only when an
        // area is stored.
        if (!isInitial() || SharedPreferencesStorage.getElectricityArea(context) == "") {
            return
        }

        val savedSpotPrices = SharedPreferencesStorage.getSpotPrices(context)
        if (savedSpotPrices.isNotEmpty()) {
            spotPrices = SpotPriceData(Status.SUCCESS, savedSpotPrices)
        }
    }

    fun getSpotPrices(context: Context) {
        val electricityArea = SharedPreferencesStorage.getElectricityArea(context)
        // An empty stored area skips the network call and resets the state to INITIAL.
        spotPrices = when (electricityArea) {
            "" -> SpotPriceData(Status.INITIAL, emptyList())
            else -> fetchSpotPrices(context, electricityArea)
        }
    }

    private fun fetchSpotPrices(context: Context, electricityArea: String): SpotPriceData {
        // Fire-and-forget: tracking neither delays nor changes the fetch result, and a failed
        // tracking call is dropped.
        coroutineScope.launch {
            runCatching { GAClient.trackSpotPriceFetching(context) }
        }

        // The fetch runs on the caller's thread; only the tracking call uses the IO scope.
        return try {
            val spotPrices = SpotPriceClient.fetchSpotPrices(context, electricityArea)
            SharedPreferencesStorage.saveSpotPrices(context, spotPrices)
            SpotPriceData(Status.SUCCESS, spotPrices)
        } catch (e: Exception) {
            // Removing the saved list keeps stale prices from being restored after a failed fetch.
            SharedPreferencesStorage.removeSpotPrices(context)
            SpotPriceData(Status.FAILURE, emptyList())
        }
    }
}
