/*
 * Parses a JSON list of header rules once, when constructed, then maps a URL to the User-Agent and
 * extra headers of the first rule that matches it. Parse failures are reported to Sentry and
 * rethrown as IllegalArgumentException.
 */
package io.enode.link.model

import io.sentry.Sentry
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class OAuthHeaders(customHeaders: String?) {

    private var headersList: HeadersList? = null

    init {
        try {
            headersList = Json.decodeFromString(customHeaders ?: "")
        } catch (e: SerializationException) {
            Sentry.captureException(e)
            throw IllegalArgumentException()
        }
    }

    fun getCustomHeadersForUrl(url: String): CustomHeaders {
        // Only a match on the whole URL counts, and rules without a regex are skipped.
        val foundHeader =
            headersList?.headers?.find { it.regex?.toRegex()?.matches(url) ?: false }
                ?: return CustomHeaders(
                    null,
                    null
                )
        val userAgent = foundHeader.set?.get("User-Agent")
        // For example, a set of {"User-Agent":"x","A":"b"} gives the user agent "x" and the extra
        // headers {"A":"b"}.
        val additionalHeaders = foundHeader.set?.filter { it.key != "User-Agent" }

        return CustomHeaders(userAgent, additionalHeaders?.toMutableMap())
    }
}
