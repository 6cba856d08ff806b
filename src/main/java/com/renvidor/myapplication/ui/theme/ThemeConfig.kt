/*
 * Theme colours by name in a linkedMapOf, so iterating over them keeps the listed order, starting
 * with WHITE.
 */
package com.renvidor.myapplication.ui.theme

import androidx.compose.ui.graphics.Color

object ThemeConfig {
    val map = linkedMapOf(
        "WHITE" to Color.White,
        "GOLD" to Color(0xFFFFC107),
        "CYAN" to Color(0xFF00E5FF),
        "GREEN" to Color(0xFF00E676),
        "PINK" to Color(0xFFFF4081)
    )
}
