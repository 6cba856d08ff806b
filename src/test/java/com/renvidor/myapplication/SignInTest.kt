/*
 * Covers sign-in against BackendStub's subscription check. An unpaid mentor and email pair gets
 * the Check again popup. Once the pair is marked paid, the user gets in, either on the next manual
 * check or through polling by SubscriptionVerificationService.
 */
package com.renvidor.myapplication

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    init {
        BackendStub.start()
    }

    @Test fun unpaidShowsPopupUntilPaidThenRecheckLetsIn() {
        rule.typeSignIn("M2", "late@example.com")
        rule.waitFor("Check again")
        rule.onNodeWithText("Check again").performClick()
        rule.waitForToast("Still inactive. Please wait a moment for payment processing.")
        // The drawer's Menu button must not appear while the subscription is inactive.
        assertFalse(rule.shows("Menu"))

        BackendStub.markPaid("M2", "late@example.com")
        rule.onNodeWithText("Check again").performClick()
        rule.waitUntil(10_000) { !rule.shows("Check again") }
        rule.onNodeWithText("Trading Robot").assertExists()
    }

    @Test fun verificationServiceBroadcastLetsIn() {
        rule.typeSignIn("M3", "payer@example.com")
        rule.waitFor("Check again")
        // The app is expected to have started the verification service; Robolectric only records
        // the intent, so the test builds and runs the service itself.
        val intent = shadowOf(rule.activity).nextStartedService
        assertEquals(SubscriptionVerificationService::class.java.name, intent.component?.className)
        Robolectric.buildService(SubscriptionVerificationService::class.java, intent).create().startCommand(0, 1)
        repeat(20) { Thread.sleep(50); ShadowLooper.idleMainLooper() } // the first poll answers: unpaid
        assertFalse(rule.shows("Trading Robot"))

        BackendStub.markPaid("M3", "payer@example.com")
        // Moves the main looper clock on by 10 seconds so that a later poll can find the pair
        // paid.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS)
        rule.waitFor("Trading Robot")
    }

    @Test fun drawerSwitchesScreens() {
        rule.signIn()
        rule.openScreen("News")
        rule.waitFor("Refresh")
    }
}
