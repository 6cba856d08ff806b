/*
 * One trading signal as fetched, where every field but id may be absent; effectiveLot supplies the
 * lot when the signal gives none.
 */
package com.renvidor.myapplication.api

/**
 * time is epoch seconds or "yyyy-MM-dd HH:mm:ss". A signal without a lot trades 0.01.
 */
data class TradeSignal(
    val id: Int,
    val symbol: String?,
    val direction: String?,
    val time: String?,
    val sl: Double?,
    val tp: Double?,
    val lot: Double?
) {
    val effectiveLot: Double get() = lot ?: 0.01
}
