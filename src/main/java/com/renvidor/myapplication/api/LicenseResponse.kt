/*
 * Holds Gson-parsed license validation results. Its computed properties pick the first non-null
 * value among overlapping bot, top-level and mentor fields.
 */
package com.renvidor.myapplication.api

import com.google.gson.annotations.SerializedName

data class LicenseResponse(
    val success: Boolean,
    val status: String?,
    val message: String?,
    @SerializedName("expires_at") val expiresAt: String?,
    val symbols: List<String>?,
    val bot: BotInfo?,
    @SerializedName("ea_name") val eaName: String?,
    @SerializedName("ea_logo") val eaLogo: String?,
    @SerializedName("robot_name") val robotName: String?,
    @SerializedName("robot_logo") val robotLogo: String?,
    @SerializedName("robot_image") val robotImage: String?,
    @SerializedName("mentor_branding") val mentorBranding: String?,
    val mentor: MentorInfo?,
    val signals: Map<String, List<TradeSignal>>?
) {
    /**
     * Without a bot name, eaName and then robotName apply, and "TRADING ROBOT" applies if all are
     * null.
     */
    val effectiveBotName: String get() = bot?.name ?: eaName ?: robotName ?: "TRADING ROBOT"
    
    /**
     * Bot image fields win over top-level ones, then the mentor logo. An empty string results when
     * all are null.
     */
    val effectiveLogoUrl: String get() = bot?.image ?: bot?.logo ?: bot?.eaLogo ?: bot?.robotLogo ?: bot?.robotImage ?: eaLogo ?: robotLogo ?: robotImage ?: mentor?.logo ?: ""
    
    val effectiveMentorName: String get() = mentor?.displayName ?: mentor?.fullName ?: ""
    
    val effectiveMentorLogo: String get() = mentor?.profilePic ?: mentor?.logo ?: mentor?.avatar ?: mentor?.image ?: ""

    /**
     * Top-level symbols win even when empty, since only null falls through.
     */
    val effectiveSymbols: List<String> get() = symbols ?: bot?.symbols ?: emptyList()
}
