package com.norranor.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.norranor.services.SpotPriceFetcher
import com.norranor.utils.IntentUtils

/**
 * Fetches the saved area's prices, then tells the widget to redraw. A failed fetch is a result the
 * widget shows, so the work itself always succeeds.
 */
class SpotPriceFetchWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        SpotPriceFetcher.getSpotPrices(applicationContext)
        IntentUtils.sendSpotPricesUpdateAction(applicationContext)
        return Result.success()
    }
}
