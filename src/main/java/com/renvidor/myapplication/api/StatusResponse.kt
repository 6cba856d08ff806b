/*
 * Gson-parsed status reply with all fields nullable; ea_status maps to eaStatus.
 */
package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

data class StatusResponse(
    val status: String?,
    val message: String?,
    @SerializedName("ea_status") val eaStatus: String?
)
