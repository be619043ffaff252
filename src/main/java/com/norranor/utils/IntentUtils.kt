/*
 * Wakes the app's widget provider with one of two custom actions. It sends an explicit broadcast
 * that carries the ids of every placed MittNorranorWidget instance, so the receiver knows which
 * widgets to refresh.
 */
package com.norranor.utils

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import com.norranor.MittNorranorWidget

object IntentUtils {

    fun sendSpotPricesUpdateAction(context: Context) {
        sendAction(MittNorranorWidget.SPOT_PRICES_UPDATE_ACTION, context)
    }

    fun sendElectricityAreaChangeAction(context: Context) {
        sendAction(MittNorranorWidget.ELECTRICITY_AREA_CHANGE_ACTION, context)
    }

    private fun sendAction(action: String, context: Context) {
        // An explicit component, so only MittNorranorWidget receives the broadcast.
        val intent = Intent(context, MittNorranorWidget::class.java)
        intent.action = action
        // getAppWidgetIds returns an empty array when no widget is placed, and the broadcast is
        // still sent.
        intent.putExtra(
            AppWidgetManager.EXTRA_APPWIDGET_IDS,
            AppWidgetManager.getInstance(context).getAppWidgetIds(
                ComponentName(
                    context,
                    MittNorranorWidget::class.java
                )
            )
        )
        context.sendBroadcast(intent)
    }
}
