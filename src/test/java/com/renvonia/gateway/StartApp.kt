/*
 * Ends with a bitmap of the whole window, sized from the decor view once the list shows the
 * device.
 */
package com.renvonia.gateway

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (README): MainActivity under Robolectric against the stub server. It logs in,
 * queues a status check and writes what the screen shows to target/screen.png.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp : AppTest() {
    @Test
    fun start() {
        login()
        waitText("Conversaciones")
        Api.sendSequence(app, "d1", "8095550112", "Revisar estado", listOf(Catalog.CHECK))
        click("Actualizar")
        waitText("Camión 12")
        val view = compose.activity.window.decorView
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // The drawing runs on the UI thread, and the NATIVE graphics mode makes the canvas hold
        // real pixels.
        compose.runOnUiThread { view.draw(Canvas(shot)) }
        // The path is relative to the working directory, and its target folder must already exist
        // or opening the stream throws.
        File("target/screen.png").outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
