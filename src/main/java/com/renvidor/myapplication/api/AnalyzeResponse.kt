package com.renvidor.myapplication.api

/**
 * direction is BUY, SELL or NEUTRAL; confidence is 1-99. error carries the failure message.
 */
data class AnalyzeResponse(
    val success: Boolean,
    val direction: String?,
    val confidence: Int?,
    val analysis: String?,
    val symbol: String?,
    val session: String?,
    val sl: Double?,
    val tp: Double?,
    val error: String?
)
