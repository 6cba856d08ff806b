/*
 * JSON body for license validation, sending deviceId as device_id.
 */
package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

data class LicenseRequest(
    val key: String,
    @SerializedName("device_id") val deviceId: String
)
