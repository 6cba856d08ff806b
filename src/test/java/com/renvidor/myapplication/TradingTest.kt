/*
 * Covers trading against MtGatewayStub and BackendStub: linking an account, turning signals into
 * orders, the rules that skip signals, and the floating bot service. Before each test, a running
 * trade service is stopped, bots and recorded orders are cleared and the user signs in.
 * startTrading links account 5001 through the repository and sets up an EA before pressing Start.
 */
package com.renvidor.myapplication

import android.app.NotificationManager
import android.content.Context
import android.provider.Settings
import android.widget.ImageView
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.renvidor.myapplication.models.ConfiguredSymbol
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import stubs.BackendStub
import stubs.MtGatewayStub
import stubs.MtGatewayStub.Order

@RunWith(RobolectricTestRunner::class)
class TradingTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val vm = MainViewModel.INSTANCE
    /**
     * Epoch seconds as text, one of the two time forms TradeSignal accepts; the tests expect
     * signals stamped with it to count as fresh.
     */
    private val now = "${System.currentTimeMillis() / 1000}"

    init {
        BackendStub.start()
        MtGatewayStub.start()
        MtGatewayStub.addAccount("5001", "secret", "Demo-1", "Ada Trader", 1000.0, "USD")
    }

    @Before fun signIn() {
        rule.runOnUiThread {
            vm.eas.clear()
            vm.selectedEA = null
            if (vm.isTradeServiceRunning) vm.toggleTradeService()
        }
        MtGatewayStub.orders.clear()
        rule.signIn()
    }

    @Test fun linksAnAccountAndRefusesAWrongPassword() {
        rule.openScreen("Account")
        rule.onNodeWithText("Login").performTextInput("5001")
        rule.onNodeWithText("Password").performTextInput("wrong")
        rule.onNodeWithText("Server").performTextInput("Demo-1")
        // MtGatewayStub answers a bad login with status 200 and an error text, so the test expects
        // the app to read the failure from the reply's body.
        rule.onNodeWithText("Connect").performClick()
        rule.waitForToast("Connection failed")
        assertFalse(vm.isMTAccountConnected)

        rule.onNodeWithText("Password").performTextReplacement("secret")
        rule.onNodeWithText("Connect").performClick()
        rule.waitForToast("Connected to MT5")
        rule.waitFor("Linked: Ada Trader · Balance 1000.0 USD")
        assertTrue(vm.isMTAccountConnected)
        // After a good login a token is stored, while the saved password is expected to be empty.
        assertTrue(rule.activity.repository.getMTToken()!!.isNotEmpty())
        assertEquals("", rule.activity.repository.getSavedMTPass())
    }

    /** An EA behind the licence check, with its allowed symbols, on a linked account; then Start. */
    private fun startTrading(key: String, allowed: List<ConfiguredSymbol>) {
        runBlocking { rule.activity.repository.connectMetaTrader("5001", "secret", "Demo-1") }
        rule.runOnUiThread {
            vm.updateLicenseData(license("Sniper", allowed.map { it.name }), key)
            vm.updateAllowedSymbols(allowed)
        }
        rule.waitFor("MT5 linked")
        rule.onNodeWithText("Start").performClick()
    }

    @Test fun tradeServiceTurnsSignalsIntoOrders() {
        BackendStub.addSignal("KEY-T", 101, "XAUUSD", "BUY", now, 1900.0, 2100.0)
        BackendStub.addSignal("KEY-T", 102, "EURUSD", "SELL", now, 1.2, 1.0, lot = 0.5)
        startTrading("KEY-T", listOf(ConfiguredSymbol("XAUUSD", 1, "0.20"), ConfiguredSymbol("EURUSD", 1, "")))
        runUntil { rule.activity.repository.getProcessedSignalIds() == setOf(101, 102) }
        rule.onNodeWithText("Stop").performClick()

        // XAUUSD's typed 0.20 replaces the default lot, giving 0.2. EURUSD's empty lot text does
        // not parse, so the signal's own 0.5 is used. Tickets 1 and 2 come from the order count,
        // and BUY and SELL arrive as Buy and Sell, with the EA name in upper case as the comment.
        assertEquals(listOf(Order(1, "XAUUSD", "Buy", 0.2, 1900.0, 2100.0, "SNIPER"), Order(2, "EURUSD", "Sell", 0.5, 1.2, 1.0, "SNIPER")), MtGatewayStub.orders)
        assertTrue(BackendStub.isRead("KEY-T", 101) && BackendStub.isRead("KEY-T", 102))
        val notifications = shadowOf(rule.activity.getSystemService(NotificationManager::class.java)).allNotifications
        assertEquals(2, notifications.size)
    }

    @Test fun pollSignalsSkipsProcessedOldUnallowedAndOverLimitSignals() {
        // Id 301 counts as handled before the run starts, so it is expected to be neither traded
        // nor marked read.
        rule.activity.repository.saveProcessedSignalIds(setOf(301))
        vm.loadCustomBackground()
        // 25 * 3600 = 90000 seconds, so this signal is 25 hours old, which the test expects to be
        // rejected as too old.
        val dayAgo = "${System.currentTimeMillis() / 1000 - 25 * 3600}"
        // Expected outcomes: 300 NEUTRAL places nothing, 302 is too old, 303 is not allowed, 304
        // is the one Buy, and 305 hits the limit of 1 that 304 used.
        BackendStub.addSignal("KEY-R", 300, "XAUUSD", "NEUTRAL", now, 0.0, 0.0)
        BackendStub.addSignal("KEY-R", 301, "XAUUSD", "BUY", now, 0.0, 0.0)
        BackendStub.addSignal("KEY-R", 302, "XAUUSD", "BUY", dayAgo, 0.0, 0.0)
        BackendStub.addSignal("KEY-R", 303, "GBPUSD", "BUY", now, 0.0, 0.0)
        BackendStub.addSignal("KEY-R", 304, "XAUUSD", "BUY", now, 0.0, 0.0)
        BackendStub.addSignal("KEY-R", 305, "XAUUSD", "SELL", now, 0.0, 0.0)
        // The test expects XAUUSD signals to match this lower-case name, and the limit message to
        // quote the name as written.
        startTrading("KEY-R", listOf(ConfiguredSymbol("xauusd", 1, "0.01")))
        // BackendStub hands out unread signals in the order they were added, so once 305, the
        // last, is read, the whole batch has been handled.
        runUntil { BackendStub.isRead("KEY-R", 305) }
        rule.onNodeWithText("Stop").performClick()

        assertEquals(listOf("Buy"), MtGatewayStub.orders.map { it.operation })
        assertFalse(BackendStub.isRead("KEY-R", 301))
        assertTrue((302..304).all { BackendStub.isRead("KEY-R", it) } && BackendStub.isRead("KEY-R", 300))
        val logs = vm.tradeLogs.map { it.message }
        assertTrue(logs.contains("!! Signal too old: XAUUSD (#302)"))
        assertTrue(logs.contains("!! Signal ignored: GBPUSD is not in allowed list"))
        assertTrue(logs.contains("!! Limit reached for xauusd (1/1)"))
    }

    @Test fun floatingBotNeedsTheOverlayPermissionAndStopsWithTheService() {
        val activity = shadowOf(rule.activity)
        // Without the permission, Start is expected to open the system screen that grants drawing
        // over other apps.
        ShadowSettings.setCanDrawOverlays(false)
        rule.onNodeWithText("Start").performClick()
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, activity.nextStartedActivity.action)
        rule.onNodeWithText("Stop").performClick()

        ShadowSettings.setCanDrawOverlays(true)
        rule.onNodeWithText("Start").performClick()
        val started = activity.nextStartedService
        assertEquals(FloatingBotService::class.java.name, started.component?.className)
        // Robolectric records the started service without running it, so the test creates and
        // starts the service itself.
        val service = Robolectric.buildService(FloatingBotService::class.java, started).create().startCommand(0, 1)
        val windowManager = Shadow.extract<ShadowWindowManagerImpl>(service.get().getSystemService(Context.WINDOW_SERVICE))
        assertEquals(1, windowManager.views.count { it is ImageView })
        rule.onNodeWithText("Stop").performClick()
        assertEquals(FloatingBotService::class.java.name, activity.nextStoppedService.component?.className)
        service.destroy()
        assertEquals(0, windowManager.views.count { it is ImageView })
    }
}
