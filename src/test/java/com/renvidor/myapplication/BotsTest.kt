/*
 * Drives the Bots screen: a key that BackendStub refuses, then bots added through
 * updateLicenseData, selected, given per-symbol limits and removed. Each test begins with an empty
 * bot list on the shared view model and is signed in on Bots.
 */
package com.renvidor.myapplication

import android.speech.tts.TextToSpeech
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.renvidor.myapplication.models.ConfiguredSymbol
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class BotsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm = MainViewModel.INSTANCE

    init {
        BackendStub.start()
    }

    @Before fun signInOnBots() {
        rule.runOnUiThread {
            vm.eas.clear()
            vm.selectedEA = null
        }
        rule.signIn()
        rule.openScreen("Bots")
    }

    /**
     * BackendStub's licence endpoint answers invalid for any key, so the test expects a toast and
     * neither a bot nor a saved key.
     */
    @Test fun activationIsRefusedByTheLicenceServer() {
        rule.onNodeWithText("Add bot").performClick()
        rule.onNodeWithText("License key").performTextInput("ANY-KEY-123")
        rule.onNodeWithText("Activate").performClick()
        rule.waitForToast("Invalid License Key")
        assertTrue(vm.eas.isEmpty())
        assertNull(rule.activity.repository.getSavedLicenseKey())
    }

    @Test fun botsAreListedSelectedConfiguredAndRemoved() {
        val tts = ShadowTextToSpeech.getLastTextToSpeechInstance()
        // Reports a successful engine start to the app's listener, so its speech runs and
        // lastSpokenText can be checked.
        shadowOf(tts).onInitListener.onInit(TextToSpeech.SUCCESS)
        rule.runOnUiThread {
            vm.updateLicenseData(license("Alpha", listOf("XAUUSD")), "KEY-A")
            vm.updateLicenseData(license("Beta", listOf("XAUUSD", "EURUSD"), expiresAt = "2027-01-01"), "KEY-B")
        }
        rule.onNodeWithText("Beta").performClick()
        assertEquals("Beta", vm.selectedEA?.name)
        assertTrue(shadowOf(tts).lastSpokenText.startsWith("hi user welcome to Beta"))

        rule.onNodeWithContentDescription("Allow EURUSD").performScrollTo().performClick()
        // Index 1 takes the second Max trades and Lot size fields; the assertion below expects
        // them to belong to EURUSD.
        rule.onAllNodesWithText("Max trades")[1].performScrollTo().performTextReplacement("2")
        rule.onAllNodesWithText("Lot size")[1].performScrollTo().performTextReplacement("0.05")
        rule.onNodeWithText("Save symbols").performScrollTo().performClick()
        // A new licence answer for the same key must keep the saved symbol settings, as the
        // assertion that follows expects.
        rule.runOnUiThread { vm.updateLicenseData(license("Beta", listOf("XAUUSD", "EURUSD")), "KEY-B") }
        assertEquals(listOf(ConfiguredSymbol("EURUSD", 2, "0.05")), vm.selectedEA?.allowedSymbols)

        rule.runOnUiThread { vm.isTradeServiceRunning = true }
        // Picks the Remove button whose parent shows Beta, the selected bot; the test expects the
        // selection to move to Alpha while the trade service keeps running.
        rule.onNode(hasText("Remove") and hasParent(hasText("Beta", substring = true))).performClick()
        assertEquals("Alpha", vm.selectedEA?.name)
        assertTrue(vm.isTradeServiceRunning)
        // Only one Remove button is left now; removing the last bot is expected to clear the
        // selection and stop the service.
        rule.onNodeWithText("Remove").performClick()
        assertNull(vm.selectedEA)
        assertFalse(vm.isTradeServiceRunning)
    }
}
