/*
 * Checks the pending mentor ID and email against the repository and, once the subscription is
 * active, hides the popup and ends the auth flow.
 */
package com.renvidor.myapplication

import android.widget.Toast
import androidx.compose.runtime.MutableState

internal suspend fun awaitSubscriptionCheck(
    activity: MainActivity,
    pendingMentorId: MutableState<String>,
    pendingEmail: MutableState<String>,
    showSubscriptionPopup: MutableState<Boolean>,
    authStep: MutableState<String>
) {
    // Read once before suspending, so later state edits don't affect this check.
    val mId = pendingMentorId.value
    val mail = pendingEmail.value
    val isReg = activity.repository.checkSubscription(mId, mail)
    if (isReg) {
        showSubscriptionPopup.value = false
        authStep.value = "done"
    } else {
        Toast.makeText(activity, "Still inactive. Please wait a moment for payment processing.", Toast.LENGTH_LONG).show()
    }
}
