package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

/**
 * imageData is the chart as base64, raw or as a data URL.
 */
data class AnalyzeRequest(
    @SerializedName("image_data") val imageData: String,
    val symbol: String,
    val task: String,
    val prompt: String,
    val session: String,
    val mode: String
)
