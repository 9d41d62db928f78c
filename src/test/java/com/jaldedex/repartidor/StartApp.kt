/*
 * Runs the real MainActivity once against a local stub courier server and saves what it draws as a
 * PNG. The steps must happen in this order. The server starts first so its URL exists. The setting
 * is written before the activity is built. The activity is drawn only after the login text
 * appears. Stopping the server sits in finally, so it runs even when the wait times out.
 */
package com.jaldedex.repartidor

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.jaldedex.repartidor.data.ServerSettings
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import stubs.CourierStubServer

/**
 * The start command (see README), not a test: brings the server stand-in up, points the app's
 * server setting at it, starts MainActivity with Robolectric as the Android host and writes what
 * it shows to target/app.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp")
class StartApp {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val server = CourierStubServer.start()
        try {
            // runBlocking holds the test until the update has finished, so the stub's URL is
            // stored before MainActivity is created on the next line.
            runBlocking { ServerSettings(ApplicationProvider.getApplicationContext<Application>()).update(server.url()) }
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            // Waits up to 20 000 ms for a node with the text "Iniciar sesión". If none appears,
            // waitUntil throws and no PNG is written.
            compose.waitUntil(20_000) { compose.onAllNodesWithText("Iniciar sesión").fetchSemanticsNodes().isNotEmpty() }
            compose.waitForIdle()
            val view = activity.window.decorView
            // The bitmap takes the decor view's size, which @Config sets from w411dp-h891dp.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The relative path resolves against the working directory of the test run, and
            // absoluteFile makes the printed path complete.
            val file = File("target/app.png").absoluteFile
            // PNG is lossless, so the quality value 100 has no effect on the output.
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screenshot: $file")
        } finally {
            server.stop()
        }
    }
}
