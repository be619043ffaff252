/*
 * Pairs a load status with the spot prices that load produced.
 */
package com.norranor.models

data class SpotPriceData(var status: Status, var data: List<SpotPrice>)
