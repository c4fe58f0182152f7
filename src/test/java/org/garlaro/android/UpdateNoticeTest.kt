/*
 * Checks the update notice against a local MockWebServer. A served newer version with a message
 * shows the dialog; dismissing clears it, and confirming opens the site. Older versions, one-line
 * bodies and failed requests show nothing. The app's own request is redirected by swapping the
 * activity's httpClient before onCreate.
 */
package org.garlaro.android

import android.content.Intent
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UpdateNoticeTest {

    /**
     * A new server per test, because JUnit builds a new instance for each one; stopServer shuts it
     * down afterwards.
     */
    private val server = MockWebServer()

    /** Sends the app's update request, path kept, to the local server instead of the real one. */
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        chain.proceed(chain.request().newBuilder().url(server.url(chain.request().url.encodedPath)).build())
    }.build()

    @After
    fun stopServer() = server.shutdown()

    @Test
    fun showsTheServedNoticeAndDismissClosesIt() {
        // Parsed into version "9.9.9", info "Faster pages" and message "New version out", the
        // message becoming the title.
        server.enqueue(MockResponse().setBody("9.9.9\n\nFaster pages\nNew version out\n"))
        val activity = AppHost.startMainScreen(client).get()
        // takeRequest waits for the app's request, so the path check cannot race it.
        assertEquals("/gx", server.takeRequest().path)
        assertTrue(AppHost.texts(activity).containsAll(listOf("New version out", "9.9.9\nFaster pages", "更新", "稍后")))

        AppHost.click(activity, "稍后")
        assertNull(activity.pendingUpdate.value)
        assertFalse(AppHost.texts(activity).contains("New version out"))
    }

    @Test
    fun confirmOpensTheSiteAndClosesTheNotice() {
        // Two lines are enough for a notice to be shown.
        server.enqueue(MockResponse().setBody("9.9.9\nFaster pages"))
        val activity = AppHost.startMainScreen(client).get()
        AppHost.click(activity, "更新")
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // The confirm intent opens the site's address.
        assertEquals("https://app.example", intent.dataString)
        assertNull(activity.pendingUpdate.value)
    }

    @Test
    fun noNoticeForAnOlderVersionASingleLineOrAFailedRequest() {
        // Three cases that must produce no notice: a version older than the app's, a body of one
        // line, and a dropped connection.
        for (response in listOf(
            MockResponse().setBody("1.1.9\nOlder"),
            MockResponse().setBody("9.9.9"),
            MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START)
        )) {
            server.enqueue(response)
            // Built without startMainScreen's long wait; takeRequest and the 300 ms settle are
            // enough for the request to finish.
            val activity = AppHost.build(true, client).get()
            server.takeRequest()
            AppHost.settle(300)
            assertNull(activity.pendingUpdate.value)
        }
    }

    @Test
    fun compareVersionsGoesPartByPartWithMissingPartsAsZero() {
        // "1.2" and "1.2.0" are equal, 10 beats 9 as a number rather than as text, and "2" reads
        // as 2.0.0, above 1.9.9.
        assertEquals(0, MainActivity.compareVersions("1.2", "1.2.0"))
        assertTrue(MainActivity.compareVersions("1.10", "1.9") > 0)
        assertTrue(MainActivity.compareVersions("1.9.9", "2") < 0)
    }
}
