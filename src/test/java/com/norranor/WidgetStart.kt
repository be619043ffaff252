/*
 * Walks through the widget's first start by hand and prints each step instead of asserting. With
 * the test WorkManager and a SpotPriceServer stub in place, it places a widget through the shadow
 * AppWidgetManager, calls the SharedStorage bridge's set as the app's JS does, releases the fetch
 * work that set queued, and prints what the widget shows after each step. The package is built
 * directly here, not looked up through MainApplication's host.
 */
package com.norranor

import android.appwidget.AppWidgetManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.bridge.ReactApplicationContext
import com.norranor.config.AppConfig
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SpotPriceServer

/**
 * The widget's start, run from the README: Robolectric is the launcher and the app's JS. It places
 * the widget, sets the area SE3 as the JS does, lets WorkManager run what was queued, and prints
 * what the widget shows. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class WidgetStart {
    @Test
    fun placeTheWidgetAndSetTheArea() {
        val context = RuntimeEnvironment.getApplication()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        val config = AppConfig.getApiConfig(context).spotPrice
        val server = SpotPriceServer(config.baseUrl, config.apiKey).start()
        // The stub is stopped even if a step throws, so it does not keep running after this
        // walk-through.
        try {
            val launcher = shadowOf(AppWidgetManager.getInstance(context))
            val widgetId = launcher.createWidget(MittNorranorWidget::class.java, R.layout.mitt_norranor_widget)
            show("widget placed", launcher.getViewFor(widgetId))

            SharedStorageReactPackage().createNativeModules(ReactApplicationContext(context))
                .filterIsInstance<SharedStorageReactBridge>().single { it.name == "SharedStorage" }
                .set("""{"electricityArea":"SE3"}""")
            // Idling the main looper lets anything the bridge posted to the main thread run before
            // the work queue is read.
            shadowOf(Looper.getMainLooper()).idle()

            val driver = WorkManagerTestInitHelper.getTestDriver(context)!!
            val queued = WorkManager.getInstance(context).getWorkInfosForUniqueWork("OneTimeSpotPricesFetchWorker").get()
            // Finished runs of the same unique name stay in the list, so only unfinished ones are
            // released.
            queued.filter { !it.state.isFinished }.forEach { driver.setAllConstraintsMet(it.id) }
            shadowOf(Looper.getMainLooper()).idle()
            show("area SE3 set, fetch work run", launcher.getViewFor(widgetId))
        } finally {
            server.stop()
        }
    }

    private fun show(step: String, widget: View) {
        // The price container's visibility decides which views are printed; line breaks in the
        // title are printed as " / " to keep it on one line.
        val data = widget.findViewById<View>(R.id.app_widget_container).visibility == View.VISIBLE
        println("== $step: ${if (data) "price container" else "no-data container"} visible")
        if (data) {
            println("title: " + widget.findViewById<TextView>(R.id.app_widget_title).text.toString().replace("\n", " / "))
            println("value: " + widget.findViewById<TextView>(R.id.app_widget_value).text)
        } else {
            println("text:  " + widget.findViewById<TextView>(R.id.app_widget_nodata).text)
        }
    }
}
