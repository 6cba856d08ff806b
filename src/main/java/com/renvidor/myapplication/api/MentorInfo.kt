package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

data class MentorInfo(
    @SerializedName("display_name") val displayName: String?,
    @SerializedName("full_name") val fullName: String?,
    val logo: String?,
    @SerializedName("profile_pic") val profilePic: String?,
    val avatar: String?,
    val image: String?
)
