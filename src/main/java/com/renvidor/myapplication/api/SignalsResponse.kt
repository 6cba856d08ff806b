/*
 * Body of a signals fetch: a success flag and the TradeSignal list.
 */
package com.renvidor.myapplication.api

data class SignalsResponse(
    val success: Boolean,
    val signals: List<TradeSignal>
)
