package com.renvidor.myapplication.models

/**
 * lotSize is the text the user typed; a value that does not parse leaves the signal's own lot.
 */
data class ConfiguredSymbol(
    val name: String,
    val maxTrades: Int,
    val lotSize: String
)
