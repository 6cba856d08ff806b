package com.renvidor.myapplication

import android.content.Intent
import androidx.compose.runtime.MutableState

// Starts the bot when trading is on, otherwise stops the floating service.
internal fun MainActivity.toggleFloatingBot(isTradeServiceRunning: Boolean, hasOverlayPermission: MutableState<Boolean>, currentScreen: MutableState<String>) {
    if (isTradeServiceRunning) {
        startBot(hasOverlayPermission, currentScreen)
    } else {
        // stopService matches by component, so naming FloatingBotService is enough to stop the
        // running instance.
        val intent = Intent(this, FloatingBotService::class.java).apply {
            action = "STOP_SERVICE"
        }
        stopService(intent)
    }
}
