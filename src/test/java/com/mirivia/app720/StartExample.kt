/*
 * Runs the whole start-up once against the stub server. The splash activity runs until it starts
 * the main activity, which is then set up from that same intent. The looper runs for two seconds
 * of real time. Then every visible non-blank text is printed, and the decor view is drawn into a
 * PNG. Native graphics mode lets the drawing produce real pixels. Stopping the server at the end
 * also clears the URL properties.
 */
package com.mirivia.app720

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.mirivia.app720.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the app as its host would: the stub server behind the app's settings, then the launcher
 * activity, and the screen it settles on. Prints the texts shown and saves a picture of the screen
 * under target/screens/. Run: mvn -B test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        val server = TestApp.startServer()
        println("Stub server: ${server.url}")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Returns the intent the splash screen started, after checking that it targets the main
        // activity.
        val intent = TestApp.launchUntilStarted(splash)
        val controller = Robolectric.buildActivity(com.mirivia.app720.app.AppActivity::class.java, intent).setup()
        // The deadline is two seconds of real time, not looper time.
        val end = System.currentTimeMillis() + 2000
        // Picasso hands over its images in batches, on the looper's clock.
        TestApp.waitUntil { ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS); System.currentTimeMillis() > end }
        val root = controller.get().window.decorView
        texts(root).forEach { println("Screen: $it") }
        // The bitmap takes the decor view's laid-out size; createBitmap throws if either side is
        // zero.
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/start.png").apply { parentFile!!.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screen saved: ${file.absolutePath}")
        TestApp.stopServer(server)
    }

    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // Unlike the sheet test's helper, blank texts are dropped here.
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }
}
