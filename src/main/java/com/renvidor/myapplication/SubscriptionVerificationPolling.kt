package com.renvidor.myapplication

import android.util.Log

import com.renvidor.myapplication.data.AppRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

/**
 * Background loop that polls the subscription status every 10 seconds
 * until a subscription is verified, then broadcasts success and stops
 * the service.
 */
internal suspend fun CoroutineScope.pollSubscription(
    service: SubscriptionVerificationService,
    mentorId: String,
    email: String
) {
    while (isActive) {
        Log.d("VerificationService", "Polling subscription for $email")

        // A missing repository instance counts as not verified, so the loop keeps polling instead
        // of failing.
        val isVerified = AppRepository.INSTANCE?.checkSubscription(mentorId, email) ?: false

        if (isVerified) {
            Log.d("VerificationService", "Subscription verified!")
            service.broadcastSuccess()
            service.stopSelf()
            // Break exits directly, so no further poll runs even if this scope stays active after
            // stopSelf.
            break
        }

        // Wait before next poll
        delay(10000L)
    }
}
