/*
 * Schedules the two spot-price background jobs with WorkManager. Each is a one-time request under
 * its own unique name with REPLACE, so a new call cancels that job's pending request. The fetch
 * job waits for a network connection. The value job only waits until the next whole Swedish hour.
 */
package com.norranor.utils

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.norranor.workers.SpotPriceFetchWorker
import com.norranor.workers.SpotPriceValueWorker
import java.util.Date
import java.util.concurrent.TimeUnit

object WorkerUtils {

    private const val ONE_TIME_SPOT_PRICES_FETCH_WORK_NAME = "OneTimeSpotPricesFetchWorker"
    private const val ONE_TIME_SPOT_PRICE_UPDATE_WORK_NAME = "OneTimeSpotPriceUpdateWorker"

    /**
     * Only the fetch request uses this constraint. The value worker runs without a network.
     */
    private val networkConstraints = Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build()

    fun scheduleSpotPricesFetchWork(
        context: Context,
        spotPricesFetchWorkerInitialDelay: Long = 0L
    ) {
        WorkManager.getInstance(context).enqueueUniqueWork(
            ONE_TIME_SPOT_PRICES_FETCH_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            getSpotPricesFetchWorkRequest(spotPricesFetchWorkerInitialDelay)
        )
    }

    // Runs the value worker at the start of the next whole hour in Swedish time
    fun scheduleSpotPriceValueWork(context: Context) {
        val now = Date()
        // Both calendars come from the same instant, so the delay is above 0 and at most 3,600,000
        // ms. For example, 14:37:12.500 gives 15:00:00.000 minus 14:37:12.500, which is 1,367,500
        // ms.
        val timeDifference = (DateUtils.nextWholeHourSwedishTimeZone(now).timeInMillis) - (DateUtils.swedishTimeZone(now).timeInMillis)
        WorkManager.getInstance(context).enqueueUniqueWork(
            ONE_TIME_SPOT_PRICE_UPDATE_WORK_NAME,
            ExistingWorkPolicy.REPLACE,
            getSpotPriceValueWorkRequest(timeDifference)
        )
    }

    private fun getSpotPricesFetchWorkRequest(initialDelay: Long = 0L): OneTimeWorkRequest {
        return OneTimeWorkRequestBuilder<SpotPriceFetchWorker>()
            .setConstraints(networkConstraints)
            .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            .build()
    }

    private fun getSpotPriceValueWorkRequest(initialDelay: Long): OneTimeWorkRequest {
        return OneTimeWorkRequestBuilder<SpotPriceValueWorker>()
            .setInitialDelay(initialDelay, TimeUnit.MILLISECONDS)
            .build()
    }
}
