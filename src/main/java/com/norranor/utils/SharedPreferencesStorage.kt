/*
 * Keeps widget state in one private SharedPreferences file under three string keys: the
 * electricity area, the spot price list as JSON, and an installation id. Spot prices go through
 * kotlinx JSON in both directions. A missing value gives "" or an empty list. Writes use commit,
 * so they finish before the call returns.
 */
package com.norranor.utils

import android.content.Context
import android.content.SharedPreferences
import com.norranor.models.ElectricityArea
import com.norranor.models.SpotPrice
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

private const val SHARED_PREFERENCES_NAME = "MITT_NORRANOR_WIDGET_DATA"
private const val SPOT_PRICES_WIDGET_DATA_KEY = "spotPricesWidgetData"
private const val ELECTRICITY_AREA_WIDGET_DATA_KEY = "electricityAreaWidgetData"
private const val INSTALLATION_ID_WIDGET_DATA_KEY = "installationIdWidgetData"
object SharedPreferencesStorage {

    fun getElectricityArea(context: Context): String {
        // The stored text is decoded as an ElectricityArea JSON object. saveElectricityArea stores
        // its argument unchanged, so callers must pass that JSON form. The default decodes to an
        // empty area.
        val data = getData(context, ELECTRICITY_AREA_WIDGET_DATA_KEY, "{\"electricityArea\": \"\"}")
        data?.let {
            // Json.decodeFromString throws a SerializationException on malformed text. A null
            // field falls back to "".
            return Json.decodeFromString<ElectricityArea>(data).electricityArea ?: ""
        }
        return ""
    }

    fun getSpotPrices(context: Context): List<SpotPrice> {
        // With nothing stored, "[]" decodes to an empty list.
        val data = getData(context, SPOT_PRICES_WIDGET_DATA_KEY, "[]")
        data?.let {
            return Json.decodeFromString<List<SpotPrice>>(data)
        }
        return ArrayList()
    }

    /**
     * A null context gives "".
     */
    fun getInstallationId(context: Context?): String {
        context?.let {
            val data = getData(context, INSTALLATION_ID_WIDGET_DATA_KEY, "")
            data?.let {
                return data
            }
        }
        return ""
    }

    fun saveElectricityArea(context: Context, electricityArea: String) {
        saveData(context, ELECTRICITY_AREA_WIDGET_DATA_KEY, electricityArea)
    }

    fun saveSpotPrices(context: Context, spotPrices: List<SpotPrice>) {
        saveData(context, SPOT_PRICES_WIDGET_DATA_KEY, Json.encodeToString(spotPrices))
    }

    /**
     * A null context makes this a no-op.
     */
    fun saveInstallationId(context: Context?, installationId: String) {
        context?.let {
            saveData(context, INSTALLATION_ID_WIDGET_DATA_KEY, installationId)
        }
    }

    fun removeSpotPrices(context: Context) {
        val sharedPreferences = getSharedPreferences(context)
        val editor = sharedPreferences.edit()
        editor.remove(SPOT_PRICES_WIDGET_DATA_KEY)
        // commit writes synchronously on the calling thread, unlike apply.
        editor.commit()
    }

    private fun getData(context: Context, key: String, defaultValue: String): String? {
        val sharedPreferences = getSharedPreferences(context)
        return sharedPreferences.getString(key, defaultValue)
    }

    private fun getSharedPreferences(context: Context): SharedPreferences =
        context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)

    private fun saveData(context: Context, key: String, message: String) {
        val sharedPreferences = getSharedPreferences(context)
        val editor = sharedPreferences.edit()
        editor.putString(key, message)
        editor.commit()
    }


}
