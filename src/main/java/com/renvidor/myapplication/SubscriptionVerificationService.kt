package com.renvidor.myapplication

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Polls the mentor subscription in the background while the user pays (see pollSubscription).
 */
class SubscriptionVerificationService : Service() {
    override fun onBind(intent: Intent?): IBinder? = null

    fun broadcastSuccess() {
    }
}
