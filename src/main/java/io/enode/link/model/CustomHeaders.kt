/*
 * Holds an optional user agent and a nullable, mutable map of extra headers.
 */
package io.enode.link.model

data class CustomHeaders(val userAgent: String? = null, val headers: MutableMap<String, String>? = null)
