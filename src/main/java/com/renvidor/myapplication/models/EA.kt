/*
 * A licensed bot with its key, mentor details, licence symbols, the user's ConfiguredSymbol
 * choices and an expired flag.
 */
package com.renvidor.myapplication.models

data class EA(
    val id: String,
    val name: String,
    val logoUrl: String,
    val licenseKey: String,
    val mentorName: String,
    val mentorImg: String,
    val symbols: List<String>,
    val allowedSymbols: List<ConfiguredSymbol>,
    val expired: Boolean
)
