package com.lanmevan.app

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.PixelCopy
import android.view.Window
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Renders a window with Robolectric's native graphics (PixelCopy) and saves it as a PNG. */
fun Window.screenshot(name: String): Bitmap {
    val view = decorView
    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
    var result = -1
    PixelCopy.request(this, bitmap, { result = it }, Handler(Looper.getMainLooper()))
    shadowOf(Looper.getMainLooper()).idle()
    assertEquals("PixelCopy result", PixelCopy.SUCCESS, result)
    val file = File("target/screenshots/$name.png").apply { parentFile!!.mkdirs() }
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    println("screenshot ${bitmap.width}x${bitmap.height} -> $file")
    return bitmap
}

/**
 * Starts the app without a device and writes a PNG of each bottom tab to target/screenshots/:
 * mvn -B test -Dtest=AppPreview (not in the default run: the name does not end in Test).
 * The Survey tab needs a connected receiver, so its picture shows the receiver gate dialog.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppPreview {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private fun tab(label: String, file: String) {
        rule.onNodeWithText(label, useUnmergedTree = true).performClick()
        rule.waitForIdle()
        rule.activity.window.screenshot(file)
    }

    @Test fun tabs() {
        rule.waitForIdle()
        rule.activity.window.screenshot("tab-1-home")
        tab("Projects", "tab-5-projects")
        tab("Map", "tab-3-map")
        tab("Tools", "tab-4-tools")
        rule.onNodeWithText("Survey", useUnmergedTree = true).performClick()
        rule.waitForIdle()
        ShadowDialog.getLatestDialog().window!!.screenshot("tab-2-survey-gate")
        rule.onNodeWithText("No").performClick()
        rule.waitForIdle()
    }
}
