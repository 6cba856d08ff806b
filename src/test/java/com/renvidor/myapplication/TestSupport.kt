/*
 * Helpers for the MainActivity UI tests: text lookups that wait up to 10 seconds, the sign-in and
 * drawer steps, a valid licence answer and runUntil. openScreen needs signIn first, since it
 * starts from the Menu button.
 */
package com.renvidor.myapplication

import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.ext.junit.rules.ActivityScenarioRule
import java.util.concurrent.TimeUnit
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import com.renvidor.myapplication.api.LicenseResponse
import stubs.BackendStub

/** A licence answer as the backend gives it for a valid key; the stand-in never gives one. */
fun license(name: String, symbols: List<String>?, expiresAt: String? = null) =
    LicenseResponse(true, "valid", null, expiresAt, symbols, null, name, null, null, null, null, null, null, null)

typealias AppRule = AndroidComposeTestRule<ActivityScenarioRule<MainActivity>, MainActivity>

/**
 * Counts matches without asserting, so it can serve as a wait condition or as a negative check;
 * the text matches as a substring.
 */
fun AppRule.shows(text: String) =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

fun AppRule.waitFor(text: String) = waitUntil(10_000) { shows(text) }

/**
 * Idles the main looper on each try so that a posted toast shows; only the latest toast is
 * compared, and it must match exactly.
 */
fun AppRule.waitForToast(text: String) =
    waitUntil(10_000) { ShadowLooper.idleMainLooper(); ShadowToast.getTextOfLatestToast() == text }

fun AppRule.typeSignIn(mentorId: String, email: String) {
    onNodeWithText("Mentor ID").performTextReplacement(mentorId)
    onNodeWithText("Email").performTextReplacement(email)
    onNodeWithText("Continue").performClick()
}

/** Signs in with a pair that the backend stand-in was told is paid, and waits for the main screens. */
fun AppRule.signIn() {
    // The shared view model keeps this flag between tests, so it is cleared before each sign-in.
    runOnUiThread { MainViewModel.INSTANCE.showChartAnalyzer = false }
    BackendStub.markPaid("M1", "user@example.com")
    typeSignIn("M1", "user@example.com")
    waitUntil(10_000) { onAllNodesWithContentDescription("Menu").fetchSemanticsNodes().isNotEmpty() }
}

fun AppRule.openScreen(item: String) {
    onNodeWithContentDescription("Menu").performClick()
    onNodeWithText(item).performClick()
    waitForIdle()
}

/** Moves the main looper's clock on (the app's delays) while the stand-ins answer, until done. */
fun runUntil(done: () -> Boolean) {
    // At most 600 rounds of 200 ms, which is 120 seconds of looper time; the 5 ms real sleep gives
    // the server threads time to answer.
    repeat(600) { if (done()) return; ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); Thread.sleep(5) }
    throw AssertionError("not done in time")
}
