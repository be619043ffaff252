/*
 * Shows the spot electricity price for the current hour on a home-screen widget, reading the
 * shared in-memory state in SpotPriceFetcher.spotPrices. Adding the first widget schedules fetch
 * work, and removing the last one cancels all of the app's WorkManager work and deletes the stored
 * prices. Two custom broadcasts drive it. An area change wipes the prices and schedules a new
 * fetch. A price update reloads the saved prices, redraws every widget instance and schedules
 * value work. buildLayout turns the price status into either the price view or a message view, and
 * makes a tap open MainActivity.
 */
package com.norranor

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.RemoteViews
import androidx.work.WorkManager
import com.norranor.models.LayoutType
import com.norranor.models.SpotPriceData
import com.norranor.models.Status
import com.norranor.services.SpotPriceFetcher
import com.norranor.utils.DateUtils
import com.norranor.utils.SharedPreferencesStorage
import com.norranor.utils.WorkerUtils
import java.util.Date

/**
 * Implementation of App Widget functionality.
 */
class MittNorranorWidget : AppWidgetProvider() {

    /**
     * Every widget id gets a freshly built RemoteViews, so all instances show the same state.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        for (appWidgetId in appWidgetIds) {
            val remoteViews = buildLayout(context)
            appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    override fun onEnabled(context: Context) {
        // Enter relevant functionality for when the first widget is created
        WorkerUtils.scheduleSpotPricesFetchWork(context)
    }

    /**
     * cancelAllWork cancels every WorkManager job for the app, not only the jobs this widget
     * scheduled.
     */
    override fun onDisabled(context: Context) {
        // Enter relevant functionality for when the last widget is disabled
        WorkManager.getInstance(context).cancelAllWork()
        SharedPreferencesStorage.removeSpotPrices(context)
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            val action = intent?.action
           val appWidgetManager: AppWidgetManager = AppWidgetManager.getInstance(context);
            val thisAppWidget: ComponentName = ComponentName(context.packageName, javaClass.name)
            // Holds the ids of all placed instances of this provider, which may be an empty array.
            val appWidgetIds: IntArray = appWidgetManager.getAppWidgetIds(thisAppWidget)

            if (action == ELECTRICITY_AREA_CHANGE_ACTION) {
                // An area change does nothing when no widget is placed, so no fetch is scheduled
                // without a widget.
                if (appWidgetIds.isNotEmpty()) {
                    SharedPreferencesStorage.removeSpotPrices(context)
                    // Resetting to INITIAL makes any redraw before the new fetch show the welcome
                    // text instead of the old area's prices.
                    SpotPriceFetcher.spotPrices = SpotPriceData(Status.INITIAL, emptyList())
                    WorkerUtils.scheduleSpotPricesFetchWork(context)
                }
            } else if (action == SPOT_PRICES_UPDATE_ACTION) {
                // Prices must be reloaded first, because buildLayout reads only the in-memory
                // SpotPriceFetcher.spotPrices.
                SpotPriceFetcher.loadSavedSpotPrices(context)

                for (appWidgetId in appWidgetIds) {
                    val remoteViews = buildLayout(context)
                    appWidgetManager.updateAppWidget(appWidgetId, remoteViews)
                }
                WorkerUtils.scheduleSpotPriceValueWork(context)
            }
        }

        // The base class sends standard widget broadcasts, such as update or enabled, on to the
        // callbacks above; the custom actions simply pass through it.
        super.onReceive(context, intent)
    }

    private fun buildLayout(context: Context): RemoteViews {
        // Each branch yields a layout type and a list of texts. For DATA the list holds the
        // formatted price and then that entry's date string. For NO_DATA it holds a single
        // message.
        val (layoutType, textValues) = when (SpotPriceFetcher.spotPrices.status) {
            Status.INITIAL -> Pair(
                LayoutType.NO_DATA,
                listOf(context.resources.getString(R.string.app_widget_welcome))
            )
            Status.SUCCESS -> {
                // The current time is cut down to the whole hour in the Swedish time zone, so at
                // 14:37 local time the 14:00 entry is looked up.
                val date = DateUtils.currentWholeHourSwedishTimeZone(Date()).time
                val dateStr = DateUtils.formatUTC(date)
                // The match is by exact string equality, so an entry's date must use the same UTC
                // format that formatUTC produces.
                val spotPrice = SpotPriceFetcher.spotPrices.data.firstOrNull { it.date == dateStr }
                // A missing entry or a null value both fall through to the no-data message.
                if (spotPrice?.value != null) {
                    Pair(
                        LayoutType.DATA,
                        listOf(spotPrice.value.format(), spotPrice.date)
                    )
                } else {
                    Pair(
                        LayoutType.NO_DATA,
                        listOf(context.resources.getString(R.string.app_widget_nodata))
                    )
                }
            }
            Status.FAILURE -> Pair(
                LayoutType.NO_DATA,
                listOf(context.resources.getString(R.string.app_widget_error))
            )
        }

        val views = RemoteViews(context.packageName, R.layout.mitt_norranor_widget)
        // Every branch puts at least one element in the list, so index 0 always exists.
        val text = textValues[0]

        when (layoutType) {
            LayoutType.DATA -> {
                // Index 1 exists only in the DATA branch, where it holds the entry's date string,
                // which is parsed back to show its hour and day.
                val date = DateUtils.parseUTC(textValues[1])
                views.setViewVisibility(R.id.app_widget_container, View.VISIBLE)
                views.setViewVisibility(R.id.app_widget_nodata_container, View.GONE)

                views.setTextViewText(
                    R.id.app_widget_value,
                    text,
                )

                views.setTextViewText(
                    R.id.app_widget_title,
                    context.resources.getString(R.string.app_widget_title) + '\n'
                            + context.resources.getString(R.string.app_widget_at_hour) + ' ' + DateUtils.formatHours(date) + " " + DateUtils.formatDate(date),
                )
            }
            else -> {
                // Only one of the two containers is visible at a time.
                views.setViewVisibility(R.id.app_widget_container, View.GONE)
                views.setViewVisibility(R.id.app_widget_nodata_container, View.VISIBLE)
                views.setTextViewText(R.id.app_widget_nodata, text)
            }
        }

        val intent = Intent(context, MainActivity::class.java)
        var flags = PendingIntent.FLAG_UPDATE_CURRENT
        // Android S and later require a mutability flag on every PendingIntent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            flags = PendingIntent.FLAG_IMMUTABLE
        }
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, flags)
        // The click intent is set on the widget's root view, so a tap anywhere on the widget opens
        // the app.
        views.setOnClickPendingIntent(R.id.app_widget, pendingIntent)

        return views
    }

    // Formats the value with the given number of decimals
    private fun Double.format(scale: Int = 2): String = "%.${scale}f".format(this)

    companion object {
        // Both action strings are compared in onReceive, so any sender must use exactly these
        // values.
        const val ELECTRICITY_AREA_CHANGE_ACTION = "com.norranor.ELECTRICITY_AREA_CHANGE"
        const val SPOT_PRICES_UPDATE_ACTION = "com.norranor.SPOT_PRICES_UPDATE"
    }
}
