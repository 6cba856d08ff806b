/*
 * Checks that Settings choices for theme colour, layout, background and a picked custom image come
 * back from storage in a recreated activity. It also checks that a stored theme name missing from
 * ThemeConfig.map gives white. The test signs in, clicks choices by their text and answers the
 * image picker with a temporary PNG. It then overwrites the shared view model's fields by hand, so
 * only saved values can bring the selections back.
 */
package com.renvidor.myapplication

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.renvidor.myapplication.ui.theme.ThemeConfig
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import stubs.BackendStub

@RunWith(RobolectricTestRunner::class)
class AppearanceTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * The same MainViewModel.INSTANCE survives the activity recreation below, which is why its
     * fields are reset by hand.
     */
    private val vm = MainViewModel.INSTANCE

    init {
        BackendStub.start()
    }

    @Test fun choicesComeBackInANewActivityAndAnUnknownThemeFallsBackToWhite() {
        rule.signIn()
        rule.openScreen("Settings")
        rule.onNodeWithText("GOLD").performClick()
        rule.onNodeWithText("list").performClick()
        rule.onNodeWithText("custom").performClick()
        rule.onNodeWithText("Pick background").performClick()
        val image = File.createTempFile("background", ".png")
        // Writes a real 8 by 8 PNG so the picked file decodes as an image.
        image.outputStream().use { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        val activity = shadowOf(rule.activity)
        // Answers the activity that the picker click started with RESULT_OK and the file's URI, as
        // the system picker would.
        activity.receiveResult(activity.nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))

        // As after a restart: the view model forgets, and the new activity loads what was saved.
        rule.runOnUiThread {
            vm.themeColor = ThemeConfig.map.getValue("WHITE")
            vm.interfaceMode = "card"
            vm.backgroundMode = "robot"
            vm.customBgUri = null
        }
        rule.activityRule.scenario.recreate()
        rule.signIn()
        rule.openScreen("Settings")
        rule.onNodeWithText("GOLD").assertIsSelected()
        rule.onNodeWithText("list").assertIsSelected()
        rule.onNodeWithText("custom").assertIsSelected()
        rule.onNodeWithContentDescription("Custom background").assertExists()

        // Writing an unknown name straight to the repository and then reloading tests the fallback
        // without going through the UI.
        rule.activity.repository.saveThemeName("NO-SUCH-THEME")
        vm.loadCustomBackground()
        assertEquals(ThemeConfig.map["WHITE"], vm.themeColor)
    }
}
