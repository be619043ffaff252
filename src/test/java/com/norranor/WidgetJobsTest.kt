/*
 * Drives the widget end to end under Robolectric. A shadow AppWidgetManager plays the launcher,
 * WorkManager's test driver releases queued work onto a synchronous executor, and a
 * SpotPriceServer stub is started on the URL and key from AppConfig. Each test saves an area,
 * places a widget, runs the fetch or value work by its unique name and reads the drawn views back
 * through the shadow. setUp resets SpotPriceFetcher's prices in memory to INITIAL, so prices left
 * by an earlier test cannot leak in. Analytics requests go to a recorder whose URL handler can be
 * installed only once per JVM.
 */
package com.norranor

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.work.Configuration
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.ReactApplicationContext
import com.norranor.clients.GAClient
import com.norranor.config.AppConfig
import com.norranor.models.SpotPrice
import com.norranor.models.SpotPriceData
import com.norranor.models.Status
import com.norranor.services.SpotPriceFetcher
import com.norranor.utils.DateUtils
import com.norranor.utils.SharedPreferencesStorage
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.util.Date
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.SpotPriceServer

@RunWith(RobolectricTestRunner::class)
class WidgetJobsTest {
    private val context: Application = RuntimeEnvironment.getApplication()
    /**
     * Getters rather than stored values: fields are set up when the test object is built, which is
     * before setUp has initialised the test WorkManager, so every access has to look the instance
     * up again.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(context))
    private val workManager get() = WorkManager.getInstance(context)
    private lateinit var server: SpotPriceServer

    @Before
    fun setUp() {
        // SynchronousExecutor runs each worker inline as soon as the test driver releases it, so
        // its effects are visible right after the main looper is idled.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        SpotPriceFetcher.spotPrices = SpotPriceData(Status.INITIAL, emptyList())
        val config = AppConfig.getApiConfig(context).spotPrice
        // The stub listens where the app's config points, so the app's fetch code reaches it
        // unchanged.
        server = SpotPriceServer(config.baseUrl, config.apiKey).start()
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun w1_placingTheWidgetShowsThisHoursPriceAndQueuesTheNextHour() {
        SharedPreferencesStorage.saveElectricityArea(context, """{"electricityArea":"SE3"}""")
        val id = widgets.createWidget(MittNorranorWidget::class.java, R.layout.mitt_norranor_widget)

        runUniqueWork(FETCH_WORK)

        assertShowsPrice(id, "SE3")
        assertEquals(WorkInfo.State.ENQUEUED, uniqueWork(VALUE_WORK).state)
    }

    @Test
    fun w2_settingTheAreaFromJsRefetchesForTheNewArea() {
        SharedPreferencesStorage.saveElectricityArea(context, """{"electricityArea":"SE1"}""")
        val id = widgets.createWidget(MittNorranorWidget::class.java, R.layout.mitt_norranor_widget)
        runUniqueWork(FETCH_WORK)

        // The bridge's set must save SE4 and drop the stored SE1 prices straight away; the refetch
        // happens only when the test releases the queued fetch work.
        sharedStorageModule().set("""{"electricityArea":"SE4"}""")
        idleMainLooper()
        assertEquals("SE4", SharedPreferencesStorage.getElectricityArea(context))
        assertTrue(SharedPreferencesStorage.getSpotPrices(context).isEmpty())
        runUniqueWork(FETCH_WORK)

        assertShowsPrice(id, "SE4")
    }

    @Test
    fun w3_redrawShowsWelcomeErrorOrNoDataFromPricesInMemory() {
        // With no area saved and nothing fetched, a fresh widget shows the welcome text.
        val id = widgets.createWidget(MittNorranorWidget::class.java, R.layout.mitt_norranor_widget)
        assertShowsMessage(id, R.string.app_widget_welcome)

        SpotPriceFetcher.spotPrices = SpotPriceData(Status.FAILURE, emptyList())
        sendToWidget(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id)
        assertShowsMessage(id, R.string.app_widget_error)

        // A price stamped one day back can never match the current hour, so a SUCCESS state
        // holding only that price must show the no-data text.
        val anotherHour = DateUtils.formatUTC(Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1)))
        SpotPriceFetcher.spotPrices = SpotPriceData(Status.SUCCESS, listOf(SpotPrice(anotherHour, 1.0)))
        sendToWidget(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id)
        assertShowsMessage(id, R.string.app_widget_nodata)
    }

    @Test
    fun w4_hourlyRefreshShowsThatHoursPriceFromSavedPricesAndQueuesTheNext() {
        SharedPreferencesStorage.saveElectricityArea(context, """{"electricityArea":"SE2"}""")
        val id = widgets.createWidget(MittNorranorWidget::class.java, R.layout.mitt_norranor_widget)
        runUniqueWork(FETCH_WORK)
        // The value work's id is kept, and then memory is emptied and the server stopped, so the
        // price drawn next can only come from prices saved in SharedPreferences.
        val first = uniqueWork(VALUE_WORK).id
        SpotPriceFetcher.spotPrices = SpotPriceData(Status.INITIAL, emptyList())
        server.stop()

        // setInitialDelayMet skips the wait until the next whole hour; the redraw must then queue
        // a new value work with a different id.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setInitialDelayMet(first)
        idleMainLooper()

        assertShowsPrice(id, "SE2")
        val next = uniqueWork(VALUE_WORK)
        assertTrue(next.id != first && next.state == WorkInfo.State.ENQUEUED)
    }

    @Test
    fun w5_removingTheLastWidgetCancelsWorkAndDropsPrices() {
        SharedPreferencesStorage.saveElectricityArea(context, """{"electricityArea":"SE3"}""")
        val id = widgets.createWidget(MittNorranorWidget::class.java, R.layout.mitt_norranor_widget)
        runUniqueWork(FETCH_WORK)

        // ACTION_APPWIDGET_DISABLED is what the system sends when the last widget is removed; it
        // must cancel the hourly work and clear the saved prices.
        sendToWidget(AppWidgetManager.ACTION_APPWIDGET_DISABLED, id)

        assertEquals(WorkInfo.State.CANCELLED, uniqueWork(VALUE_WORK).state)
        assertTrue(SharedPreferencesStorage.getSpotPrices(context).isEmpty())
    }

    @Test
    fun w6_tappingTheWidgetOpensMainActivity() {
        val id = widgets.createWidget(MittNorranorWidget::class.java, R.layout.mitt_norranor_widget)

        // The click goes through the handler set on the widget's root view, and Robolectric
        // records the activity it starts.
        widgets.getViewFor(id).findViewById<View>(R.id.app_widget).performClick()

        val started = shadowOf(context).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component!!.className)
    }

    @Test
    fun w7_eachFetchSendsOneAnalyticsEventWhenTheEnvironmentHasAPropertyId() {
        // install clears the recorder's queue, so only requests made by this test are polled.
        val events = AnalyticsRecorder.install()
        GAClient.trackSpotPriceFetching(context)
        // With the default version name, tracking must send nothing, since that environment has no
        // property ID.
        assertNull("production has no property ID", events.poll())

        // A -dev suffix selects the dev environment, and the checks below expect the version to be
        // sent as av=2.3.1, without the suffix.
        setVersionName("2.3.1-dev")
        SharedPreferencesStorage.saveElectricityArea(context, """{"electricityArea":"SE3"}""")
        widgets.createWidget(MittNorranorWidget::class.java, R.layout.mitt_norranor_widget)
        runUniqueWork(FETCH_WORK)

        // Events may arrive on another thread after the work returns, hence the timed poll; the
        // later one-second poll checks that one fetch sent exactly one event.
        val event = events.poll(10, TimeUnit.SECONDS)!!
        assertEquals("www.google-analytics.com", event.host)
        assertTrue(event.query, event.query.contains("tid=UA-00000000-1"))
        assertTrue(event.query, "av=2.3.1" in event.query.split("&"))
        assertTrue(event.query, event.query.contains("ea=Fetch"))
        assertNull(events.poll(1, TimeUnit.SECONDS))

        // failNext makes the next response throw; the half-second pause lets that failure play out
        // before the second fetch, whose event must still be sent.
        AnalyticsRecorder.failNext = true
        SpotPriceFetcher.getSpotPrices(context)
        events.poll(10, TimeUnit.SECONDS)!!
        Thread.sleep(500)
        SpotPriceFetcher.getSpotPrices(context)
        assertTrue("a failed event stops no later one", events.poll(10, TimeUnit.SECONDS) != null)
    }

    @Test
    fun aRefusedFetchShowsTheErrorAndDropsStoredPrices() {
        SharedPreferencesStorage.saveElectricityArea(context, """{"electricityArea":"SE3"}""")
        val id = widgets.createWidget(MittNorranorWidget::class.java, R.layout.mitt_norranor_widget)
        runUniqueWork(FETCH_WORK)
        assertTrue(SharedPreferencesStorage.getSpotPrices(context).isNotEmpty())

        // The area is changed straight in storage, bypassing the bridge, so the SE3 prices are
        // still saved; the fetch for SE9 must fail, show the error text and drop them itself.
        SharedPreferencesStorage.saveElectricityArea(context, """{"electricityArea":"SE9"}""")
        SpotPriceFetcher.getSpotPrices(context)
        sendToWidget(AppWidgetManager.ACTION_APPWIDGET_UPDATE, id)

        assertShowsMessage(id, R.string.app_widget_error)
        assertTrue(SharedPreferencesStorage.getSpotPrices(context).isEmpty())
    }

    @Test
    fun savedPricesAreRestoredOnlyWhileTheStateIsInitial() {
        SharedPreferencesStorage.saveElectricityArea(context, """{"electricityArea":"SE3"}""")
        val saved = listOf(SpotPrice("2026-01-01T00:00:00.000Z", 1.0))
        SharedPreferencesStorage.saveSpotPrices(context, saved)
        val failed = SpotPriceData(Status.FAILURE, emptyList())
        SpotPriceFetcher.spotPrices = failed

        SpotPriceFetcher.loadSavedSpotPrices(context)
        assertEquals(failed, SpotPriceFetcher.spotPrices)

        SpotPriceFetcher.spotPrices = SpotPriceData(Status.INITIAL, emptyList())
        SpotPriceFetcher.loadSavedSpotPrices(context)
        assertEquals(SpotPriceData(Status.SUCCESS, saved), SpotPriceFetcher.spotPrices)
    }

    @Test
    fun theVersionNameSuffixPicksTheEnvironment() {
        // The suffix at the end decides the environment: 1.0-qa-dev picks dev, not qa, and 1.0-qa
        // picks qa.
        assertEquals("production-local-key", AppConfig.getApiConfig(context).spotPrice.apiKey)
        setVersionName("1.0-qa-dev")
        assertEquals("dev-local-key", AppConfig.getApiConfig(context).spotPrice.apiKey)
        setVersionName("1.0-qa")
        assertEquals("qa-local-key", AppConfig.getApiConfig(context).spotPrice.apiKey)
    }

    @Test
    fun theHourRangeCrossesMidnight() {
        // 22:30 UTC is 23:30 in Swedish winter time, so the hour range shown is 23-00, still on
        // the 15th, and the next whole Swedish hour, midnight, is 23:00 UTC.
        val lateEvening = DateUtils.parseUTC("2026-01-15T22:30:00.000Z")

        assertEquals("23-00", DateUtils.formatHours(lateEvening))
        assertEquals("15/01", DateUtils.formatDate(lateEvening))
        assertEquals("2026-01-15T23:00:00.000Z", DateUtils.formatUTC(DateUtils.nextWholeHourSwedishTimeZone(lateEvening).time))
    }

    private fun sharedStorageModule(): SharedStorageReactBridge {
        val host = (context as MainApplication).reactNativeHost
        // getPackages is protected on ReactNativeHost, so reflection reads the list the app really
        // registers; single fails the test if SharedStorageReactPackage is missing or registered
        // twice, or if no module is named SharedStorage.
        val getPackages = ReactNativeHost::class.java.getDeclaredMethod("getPackages").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST")
        val packages = getPackages.invoke(host) as List<ReactPackage>
        return packages.filterIsInstance<SharedStorageReactPackage>().single()
            .createNativeModules(ReactApplicationContext(context))
            .single { it.name == "SharedStorage" } as SharedStorageReactBridge
    }

    private fun setVersionName(versionName: String) {
        // Changes the version name in Robolectric's package info, which the environment tests show
        // AppConfig reacting to within the same test.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = versionName
    }

    /**
     * last takes the newest entry, since finished runs under the same unique name stay listed
     * beside the new one.
     */
    private fun uniqueWork(name: String) = workManager.getWorkInfosForUniqueWork(name).get().last()

    private fun runUniqueWork(name: String) {
        // Releasing the constraints of the newest run starts it on the synchronous executor;
        // idling the main looper then delivers the broadcasts it sends to the widget.
        WorkManagerTestInitHelper.getTestDriver(context)!!.setAllConstraintsMet(uniqueWork(name).id)
        idleMainLooper()
    }

    private fun sendToWidget(action: String, id: Int) {
        // The explicit component and the id array imitate the system's widget broadcasts and reach
        // MittNorranorWidget directly.
        context.sendBroadcast(
            Intent(action).setComponent(ComponentName(context, MittNorranorWidget::class.java))
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(id))
        )
        idleMainLooper()
    }

    private fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

    private fun visibility(id: Int, viewId: Int) = widgets.getViewFor(id).findViewById<View>(viewId).visibility

    private fun text(id: Int, viewId: Int) = widgets.getViewFor(id).findViewById<TextView>(viewId).text.toString()

    /**
     * The expected value is the stub's price for the area at the current Swedish hour, formatted
     * to two decimals; the title must end with that hour's range and date.
     */
    private fun assertShowsPrice(id: Int, area: String) {
        val hour = DateUtils.currentWholeHourSwedishTimeZone(Date())
        assertEquals(View.VISIBLE, visibility(id, R.id.app_widget_container))
        assertEquals(View.GONE, visibility(id, R.id.app_widget_nodata_container))
        assertEquals("%.2f".format(SpotPriceServer.price(area, hour.get(java.util.Calendar.HOUR_OF_DAY))), text(id, R.id.app_widget_value))
        val title = text(id, R.id.app_widget_title)
        assertTrue(title, title.endsWith(DateUtils.formatHours(hour.time) + " " + DateUtils.formatDate(hour.time)))
    }

    /**
     * A message replaces the price: the price container is hidden and the no-data container shows
     * the given string.
     */
    private fun assertShowsMessage(id: Int, stringId: Int) {
        assertEquals(View.GONE, visibility(id, R.id.app_widget_container))
        assertEquals(View.VISIBLE, visibility(id, R.id.app_widget_nodata_container))
        assertEquals(context.getString(stringId), text(id, R.id.app_widget_nodata))
    }

    /** Routes GAClient's https requests to a recorder, so no test reaches the analytics host. */
    private object AnalyticsRecorder {
        /**
         * Shared by every install; being a blocking queue lets tests wait for events recorded on
         * other threads.
         */
        private val events = LinkedBlockingQueue<URL>()
        /**
         * Volatile because the test thread sets it while a different thread may open the
         * connection and read it.
         */
        @Volatile var failNext = false

        fun install(): LinkedBlockingQueue<URL> {
            // URL.setURLStreamHandlerFactory can be called only once per JVM and throws an Error
            // after that, so a system property records that the factory is already in place.
            if (System.getProperty("analytics.recorder") == null) {
                URL.setURLStreamHandlerFactory { protocol ->
                    if (protocol != "https") null else object : URLStreamHandler() {
                        override fun openConnection(url: URL): URLConnection {
                            events.add(url)
                            return object : HttpURLConnection(url) {
                                override fun connect() {}
                                override fun disconnect() {}
                                override fun usingProxy() = false
                                // failNext is cleared as it is read, so only one response fails;
                                // every other response has an empty body.
                                override fun getInputStream() =
                                    if (failNext.also { failNext = false }) throw IOException("HTTP 500") else "".byteInputStream()
                            }
                        }
                    }
                }
                System.setProperty("analytics.recorder", "installed")
            }
            events.clear()
            return events
        }
    }

    private companion object {
        /**
         * The tests find work only by these unique names, so they must match the names the app
         * enqueues under.
         */
        const val FETCH_WORK = "OneTimeSpotPricesFetchWorker"
        const val VALUE_WORK = "OneTimeSpotPriceUpdateWorker"
    }
}
