/*
 * Launches the app as a user would, asking for and then getting the permissions, and writes PNGs
 * of the window while the splash is up and after it passes. Native graphics mode lets view.draw
 * render real pixels into the bitmap.
 */
package org.garlaro.android

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start command (see README): runs the app in Robolectric as the phone would, the user allowing
 * the permission request, and saves the window under target/screenshots.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun launch() {
        // Built without permissions so that the request is made and then answered, as on a first
        // start.
        val activity = AppHost.build(granted = false).get()
        AppHost.allowRequestedPermissions(activity)
        save(activity.window.decorView, "1-splash.png")
        // Past the 1500 ms splash, so the second picture shows the main screen.
        AppHost.settle(1700)
        save(activity.window.decorView, "2-main.png")
        println("WebView loaded index.html under " + shadowOf(AppHost.webView(activity)).lastLoadDataWithBaseURL.baseUrl)
    }

    private fun save(view: View, name: String) {
        // The decor view has been laid out by setup, so its width and height are not zero.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val file = File("target/screenshots", name)
        // Creates target/screenshots if it is missing.
        file.parentFile.mkdirs()
        // PNG is lossless, so the quality argument 100 has no effect.
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: " + file.absolutePath)
    }
}
