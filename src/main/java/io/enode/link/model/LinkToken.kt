/*
 * Turns a Base64 string of JSON into a link URL and a redirect URI when constructed. Malformed
 * JSON is reported to Sentry and rethrown as IllegalArgumentException.
 */
package io.enode.link.model

import android.util.Base64
import io.sentry.Sentry
import kotlinx.serialization.SerializationException
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

internal class LinkToken(encodedString: String) {

    var linkUrl: String? = null
    var redirectUri: String? = null

    init {
        try {
            // The Base64 text is decoded to bytes, read as UTF-8 and then parsed as LinkTokenData.
            val tokenData: LinkTokenData = Json.decodeFromString(
                String(
                    Base64.decode(encodedString, Base64.DEFAULT),
                    charset("UTF-8")
                )
            )
            linkUrl = tokenData.linkUrl
            redirectUri = tokenData.redirectUri
        } catch (e: SerializationException) {
            Sentry.captureException(e)
            throw IllegalArgumentException()
        }
    }
}
