/*
 * Re-queries the repository for the pending mentor ID and email: an active subscription hides the
 * popup and marks the auth step done, otherwise a long toast asks the user to wait.
 */
package com.renvidor.myapplication

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun recheckSubscription(
    activity: MainActivity,
    pendingMentorId: MutableState<String>,
    pendingEmail: MutableState<String>,
    showSubscriptionPopup: MutableState<Boolean>,
    authStep: MutableState<String>
) {
    val mId = pendingMentorId.value
    val mail = pendingEmail.value
    if (activity.repository.checkSubscription(mId, mail)) {
        showSubscriptionPopup.value = false
        authStep.value = "done"
    } else {
        // The popup stays open, so the check can be retried.
        Toast.makeText(activity, "Still inactive. Please wait a moment for payment processing.", Toast.LENGTH_LONG).show()
    }
}
