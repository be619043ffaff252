/*
 * Turns a map of parameters into a URL query string that starts with "?", with UTF-8 form
 * encoding, so {a: "b c"} gives "?a=b+c".
 */
package com.norranor.utils

import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.nio.charset.StandardCharsets

object QueryParamsUtils {

    @Throws(UnsupportedEncodingException::class)
    fun getRequestParams(requestParams : Map<String, String>): String {
        val encoding = StandardCharsets.UTF_8.toString()
        val query = StringBuilder("?")
        // reduce throws on an empty collection, so an empty map raises an exception instead of
        // returning "?".
        query.append(requestParams.entries
            .map { entry ->
                URLEncoder.encode(entry.key, encoding) +
                        "=" +
                        URLEncoder.encode(entry.value, encoding)
            }.reduce { acc, param ->
                "$acc&$param"
            })

        return query.toString()
    }
}
