package com.norranor.workers

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.norranor.utils.IntentUtils

/**
 * Runs at the next whole hour: the widget redraws with that hour's price from the prices it has,
 * and queues the next run itself.
 */
class SpotPriceValueWorker(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        IntentUtils.sendSpotPricesUpdateAction(applicationContext)
        return Result.success()
    }
}
