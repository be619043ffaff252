/*
 * Reads the bundled apiconfig raw resource as JSON and decodes it into per-environment API
 * settings. It then returns the dev, qa or production entry, based on the installed app's version
 * name. The whole resource is read and parsed on every getApiConfig call; nothing is cached.
 */
package com.norranor.config

import android.content.Context
import android.content.res.Resources
import com.norranor.R
import com.norranor.models.ApiConfig
import com.norranor.models.EnvironmentsApiConfig
import java.io.InputStream
import java.util.Scanner
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.json.Json

object AppConfig {
    fun getApiConfig(context: Context?): ApiConfig{
        val version = getAppVersion(context)
        val resources: Resources? = context?.resources
        val rawResource: InputStream? = resources?.openRawResource(R.raw.apiconfig)

        val scanner = rawResource?.let { Scanner(it) };
        // "\\A" makes the scanner return the whole stream as one token
        scanner!!.useDelimiter("\\A");
        // use closes the scanner, and with it the raw resource stream, once the single token is
        // read.
        val json: String = scanner.use { it.next() }
        val config: EnvironmentsApiConfig = Json.decodeFromString<EnvironmentsApiConfig>(json);

        // For example, "1.4-dev" selects dev and "1.4-qa" selects qa, while "1.4" or a null
        // version falls through to production.
        if (version?.contains("-dev") == true)
            return config.dev;
        else if(version?.contains("-qa") == true)
            return config.qa;

        return config.production;
    }

    fun getAppVersion(context: Context?): String? {
        return context?.packageManager?.getPackageInfo(context.packageName, 0)?.versionName
    }
}
