/*
 * Renders the app's first settled screen for a person to read. ScreenshotMain runs AppScreenshot
 * through JUnit and passes the output path in the screenshot.file system property. AppScreenshot
 * prints the on-screen texts and any dialog still showing, then writes a PNG. The process exits 1
 * on failure.
 */
package com.evrodex.tvguideengine

import android.graphics.Bitmap
import android.graphics.Canvas
import com.evrodex.tvguideengine.server.TvGuideServer
import java.io.File
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * The start (README): launches the app under Robolectric against the stand-in server, lets the first screen
 * settle, prints the texts on screen and writes a screenshot. Not a test (surefire runs *Test classes only).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppScreenshot {

    @Test
    fun start() {
        val activity = AppRun.launch().get()
        try {
            // With no condition, settle stops after 20 unchanged ticks, about 4 s of stable text,
            // or at its 20-second limit.
            AppRun.settle(activity)
            val decor = activity.window.decorView
            println("== on screen")
            AppRun.texts(decor).forEach { println(it) }
            // Only a dialog that is still showing is printed; a closed one is skipped.
            ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.let { dialog ->
                println("== dialog")
                AppRun.texts(dialog.window!!.decorView).forEach { println(it) }
            }
            // Native graphics mode makes draw() produce real pixels at the size of the laid-out
            // decor view.
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            val file = File(System.getProperty("screenshot.file", "target/screenshot.png"))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("== screenshot: ${file.absolutePath}")
        } finally {
            // Stops the server even when a step throws, so a later run can bind its port.
            TvGuideServer.stop()
        }
    }
}

object ScreenshotMain {
    @JvmStatic
    fun main(args: Array<String>) {
        // Set before the class runs, so start() reads this path instead of the default.
        System.setProperty("screenshot.file", args.getOrElse(0) { "target/screenshot.png" })
        val result = JUnitCore.runClasses(AppScreenshot::class.java)
        result.failures.forEach { println(it.trace) }
        exitProcess(if (result.wasSuccessful()) 0 else 1)
    }
}
