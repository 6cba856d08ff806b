/*
 * Covers the Scanner and News screens against BackendStub and MtGatewayStub. The scanner test
 * picks a chart through the image picker. It expects a file that does not decode to give an error
 * and no orders, and an all-green image to give a BUY reading that opens the requested number of
 * trades. The news test lists posted items, then takes the backend down and expects the list to
 * survive a failed refresh.
 */
package com.renvidor.myapplication

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub
import stubs.MtGatewayStub

@RunWith(RobolectricTestRunner::class)
class MarketTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    init {
        BackendStub.start()
        MtGatewayStub.start()
        MtGatewayStub.addAccount("7001", "pw", "Demo-2", "Scan Trader", 500.0, "EUR")
    }

    /**
     * Clicks the picker, then answers the activity it started with the file, as if the user had
     * chosen it.
     */
    private fun pick(file: File) {
        rule.onNodeWithText("Pick chart").performClick()
        val activity = shadowOf(rule.activity)
        activity.receiveResult(activity.nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
    }

    @Test fun scannerTradesAGreenChartAndShowsAFailure() {
        MtGatewayStub.orders.clear()
        // Links the account through the repository and skips the Account screen.
        runBlocking { rule.activity.repository.connectMetaTrader("7001", "pw", "Demo-2") }
        rule.signIn()
        rule.openScreen("Scanner")

        pick(File.createTempFile("chart", ".txt").apply { writeText("not an image") })
        rule.onNodeWithText("Analyze").performClick()
        rule.waitFor("The chart image could not be decoded")
        assertTrue(MtGatewayStub.orders.isEmpty())

        // All 400 pixels are green-dominant, so BackendStub answers BUY with a confidence of 100 *
        // 400 / 400 = 100, held to 99.
        val green = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.GREEN) }
        pick(File.createTempFile("chart", ".png").apply { outputStream().use { green.compress(Bitmap.CompressFormat.PNG, 100, it) } })
        rule.onNodeWithText("Lot size").performTextReplacement("0.03")
        rule.onNodeWithText("Number of trades").performTextReplacement("2")
        rule.onNodeWithText("Analyze").performScrollTo().performClick()
        // runUntil keeps the looper clock moving until both orders reach MtGatewayStub.
        runUntil { MtGatewayStub.orders.size == 2 }
        rule.waitFor("BUY · Confidence 99%")
        rule.waitFor("AUTOPILOT · XAUUSD 2 Buy open")
        assertEquals(List(2) { "XAUUSD Buy 0.03" }, MtGatewayStub.orders.map { "${it.symbol} ${it.operation} ${it.volume}" })
    }

    @Test fun newsListsItemsAndKeepsThemWhenAFetchFails() {
        BackendStub.addNews("ECB rate decision", "EUR", "12:45")
        BackendStub.addNews("US payrolls", "USD", "13:30")
        rule.signIn()
        rule.openScreen("News")
        rule.waitFor("ECB rate decision")
        rule.waitFor("US payrolls")

        // With the server down the refresh fails; start() in finally brings the server back for
        // later tests, even if the wait throws.
        BackendStub.stop()
        try {
            rule.onNodeWithText("Refresh").performClick()
            runUntil { !MainViewModel.INSTANCE.isFetchingNews }
        } finally {
            BackendStub.start()
        }
        assertEquals(2, MainViewModel.INSTANCE.forexNews.size)
        rule.onNodeWithText("US payrolls", substring = true).assertExists()
    }
}
