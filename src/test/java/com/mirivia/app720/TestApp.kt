/*
 * Holds the set-up shared by the Robolectric tests. startServer starts the stub server on a free
 * port and points the app's API and translation URLs at it through system properties. stopServer
 * destroys each main screen that installAndOpen created, then undoes the rest; ServerRule runs the
 * pair around each test. waitUntil is the polling loop every test uses. installAndOpen chains the
 * splash screen, launchUntilStarted and the main screen's set-up, and cancels the start-up
 * permission request.
 */
package com.mirivia.app720

import android.app.Activity
import android.content.Intent
import android.os.Looper
import com.mirivia.app720.app.AppActivity
import com.mirivia.app720.splash.SplashActivity
import com.squareup.picasso.PicassoProvider
import org.junit.Assert.assertEquals
import org.junit.rules.ExternalResource
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.StubServer

/** What the tests share: the stub server behind the app's settings, and running the main looper. */
object TestApp {
    fun startServer(): StubServer {
        // As the system does, the manifest's content providers start with the app.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        // Port 0 lets the server pick a free port; its url then carries the port it chose.
        return StubServer.start(port = 0).also {
            System.setProperty("app.api.url", it.url)
            System.setProperty("app.translate.url", "${it.url}/translate")
        }
    }

    /** The main screens opened by installAndOpen, stopped after each test so that their timers end with it. */
    private val opened = mutableListOf<ActivityController<AppActivity>>()

    fun stopServer(server: StubServer) {
        // Only screens not yet destroyed are paused, stopped and destroyed, in that lifecycle
        // order.
        opened.forEach { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        opened.clear()
        server.stop()
        System.clearProperty("app.api.url")
        System.clearProperty("app.translate.url")
    }

    /** Starts the stub server before each test; after it, stops the server and the screens the test opened. */
    class ServerRule : ExternalResource() {
        lateinit var server: StubServer

        override fun before() {
            server = startServer()
        }

        override fun after() = stopServer(server)
    }

    /** Runs the main looper, while background work goes on, until the condition holds. */
    fun waitUntil(timeoutMillis: Long = 10000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // idle() runs every task due now on the main looper without moving its clock.
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // The check comes after the condition, so a condition that holds at the deadline still
            // passes. On timeout, check throws IllegalStateException with "timed out".
            check(System.currentTimeMillis() < end) { "timed out" }
            // The 20 ms sleep is real time, which lets worker threads move on before the next
            // idle.
            Thread.sleep(20)
        }
    }

    /** Runs the splash screen until it opens the app's main screen, and returns that intent. */
    fun <T : Activity> launchUntilStarted(activity: T): Intent {
        var next: Intent? = null
        // The splash screen starts the main screen only after its background work, so the loop
        // polls. nextStartedActivity removes the intent it returns.
        waitUntil { next = shadowOf(activity).nextStartedActivity; next != null }
        assertEquals(AppActivity::class.java.name, next!!.component!!.className)
        return next!!
    }

    /** Installs the app from the server through the splash screen, then opens its main screen. */
    fun installAndOpen(): AppActivity {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val intent = launchUntilStarted(splash)
        val controller = Robolectric.buildActivity(AppActivity::class.java, intent).setup()
        opened.add(controller)
        // The system's dialog for the location permission asked at the start: the user dismisses it.
        val shadow = shadowOf(controller.get())
        // Reading nextStartedActivity drops the permission request from the started queue.
        // Cancelling it hands RESULT_CANCELED back to the screen.
        shadow.nextStartedActivityForResult?.let { shadow.nextStartedActivity; shadow.receiveResult(it.intent, Activity.RESULT_CANCELED, null) }
        // A condition that is always true runs the main looper exactly once, so work posted while
        // the result was delivered has run.
        waitUntil { true }
        return controller.get()
    }
}
