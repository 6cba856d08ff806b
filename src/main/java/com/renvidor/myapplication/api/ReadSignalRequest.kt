/*
 * Request body that marks signals read; Gson writes signalIds under the key signal_ids.
 */
package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

data class ReadSignalRequest(
    val license: String,
    @SerializedName("signal_ids") val signalIds: List<Int>
)
