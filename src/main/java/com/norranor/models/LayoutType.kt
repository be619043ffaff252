/*
 * Enumerates exactly two layout cases: DATA and NO_DATA.
 */
package com.norranor.models

enum class LayoutType {
    DATA,
    NO_DATA
}
