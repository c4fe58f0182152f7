/*
 * Checks the launch order: when permissions are missing, the activity asks for them and shows
 * nothing until they are allowed, then shows the splash and then loads the page. When they are
 * already held, it composes right away without asking.
 */
package org.garlaro.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun asksForMediaPermissionsThenShowsSplashThenThePage() {
        val activity = AppHost.build(granted = false).get()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(AppHost.permissions.toList(), request.requestedPermissions.toList())
        // No content is set while the request is open, so no WebView exists yet.
        assertTrue(AppHost.webViews(activity).isEmpty())

        AppHost.allowRequestedPermissions(activity)
        // The splash is up: no page yet.
        assertTrue(AppHost.nodes(activity).isNotEmpty())
        assertTrue(AppHost.webViews(activity).isEmpty())

        AppHost.settle(1700)
        val page = shadowOf(AppHost.webView(activity)).lastLoadDataWithBaseURL
        assertEquals("https://app.example/", page.baseUrl)
        // The loaded page has a script injected at the start of its head.
        assertTrue(page.data.contains("<head><script>"))
        assertTrue(page.data.contains("<title>Garlaro</title>"))
    }

    @Test
    fun startsAtOnceWhenPermissionsAreHeld() {
        val activity = AppHost.build(granted = true).get()
        // Nothing is requested when both permissions are already held.
        assertNull(shadowOf(activity).lastRequestedPermission)
        assertTrue(AppHost.nodes(activity).isNotEmpty())
        AppHost.settle(1700)
        assertNotNull(shadowOf(AppHost.webView(activity)).lastLoadDataWithBaseURL)
    }
}
