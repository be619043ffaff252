/*
 * Load states for spot price data: initial, success or failure.
 */
package com.norranor.models

enum class Status {
    INITIAL,
    SUCCESS,
    FAILURE
}
