/*
 * Logs each message to Android logcat under the LinkKit tag and also sends it to Sentry; e marks
 * the Sentry event as an error.
 */
package io.enode.link.util

import android.util.Log

import io.sentry.Sentry
import io.sentry.SentryLevel

class SentryLog {
    companion object {
        fun i(message: String) {
            Log.i("LinkKit", message)
            Sentry.captureMessage(message)
        }

        fun e(message: String) {
            Log.e("LinkKit", message)
            Sentry.captureMessage(message, SentryLevel.ERROR)
        }
    }
}
