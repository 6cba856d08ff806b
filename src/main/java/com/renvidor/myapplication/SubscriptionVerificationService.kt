package com.renvidor.myapplication

import android.app.Service
import android.content.Intent
import android.os.IBinder
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Polls the mentor subscription in the background while the user pays (see pollSubscription) and
 * broadcasts ACTION_VERIFIED to this app once it is active.
 */
class SubscriptionVerificationService : Service() {
    companion object {
        const val ACTION_VERIFIED = "com.renvidor.myapplication.SUBSCRIPTION_VERIFIED"
        const val EXTRA_MENTOR_ID = "mentor_id"
        const val EXTRA_EMAIL = "email"
    }

    private val scope = MainScope()

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val mentorId = intent?.getStringExtra(EXTRA_MENTOR_ID) ?: return START_NOT_STICKY
        val email = intent.getStringExtra(EXTRA_EMAIL) ?: return START_NOT_STICKY
        scope.launch { pollSubscription(this@SubscriptionVerificationService, mentorId, email) }
        return START_NOT_STICKY
    }

    fun broadcastSuccess() {
        sendBroadcast(Intent(ACTION_VERIFIED).setPackage(packageName))
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }
}
