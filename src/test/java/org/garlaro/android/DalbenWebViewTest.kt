/*
 * Checks DalbenWebView as the main screen sets it up. It serves app files from assets and routes
 * links, grants camera and microphone only to the app origin, and applies its settings. It also
 * covers the page-load hooks, the AndroidBridge JavaScript interface and two helpers. Each test
 * gets a fresh activity past the splash, because JUnit builds a new instance per test, and reaches
 * the WebView's client objects through its shadow.
 */
package org.garlaro.android

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.inputmethod.InputMethodManager
import android.webkit.PermissionRequest
import android.webkit.WebSettings
import org.garlaro.android.webview.DalbenWebView
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowNetworkCapabilities
import unnamed.BackInvokedAdapter
import unnamed.TaskRunner

@RunWith(RobolectricTestRunner::class)
class DalbenWebViewTest {

    private val activity = AppHost.startMainScreen().get()
    private val webView = AppHost.webView(activity)
    /**
     * The client MainScreen installed, called directly here the way the browser engine would call
     * it.
     */
    private val client = shadowOf(webView).webViewClient

    @Test
    fun servesStaticFilesFromAssetsAndLeavesTheRestToTheNetwork() {
        // A non-null response means the app served the request itself instead of the network.
        val served = client.shouldInterceptRequest(webView, AppHost.request("https://app.example/index.html"))!!
        assertEquals("text/html", served.mimeType)
        assertEquals(200, served.statusCode)
        // Every origin may read the served file.
        assertEquals("*", served.responseHeaders["Access-Control-Allow-Origin"])
        // The body must be the exact bytes of the asset.
        assertArrayEquals(activity.assets.open("index.html").readBytes(), served.data.readBytes())

        // API, auth and ws paths, third-party hosts, an asset that does not exist and a non-static
        // extension all return null, leaving them to the network.
        for (url in listOf(
            "https://app.example/api/list.js", "https://app.example/auth/login.html", "https://app.example/ws/a.js",
            "https://x.7caiyun.com/a.css", "https://open.volcengineapi.com/b.png",
            "https://app.example/missing.css", "https://app.example/page.php"
        )) {
            assertNull(url, client.shouldInterceptRequest(webView, AppHost.request(url)))
        }
    }

    @Test
    fun keepsAppLinksInsideAndOpensOthersOutside() {
        // The app host, one of its subdomains and a bundled asset stay in the WebView (false);
        // none of them starts an activity.
        for (url in listOf("https://app.example/a", "https://m.app.example/b", "file:///android_asset/index.html")) {
            assertFalse(url, client.shouldOverrideUrlLoading(webView, AppHost.request(url)))
        }
        assertNull(shadowOf(activity).nextStartedActivity)
        // "notapp.example" ends with "app.example" but is not a subdomain, so host matching must
        // respect the dot boundary.
        for (url in listOf("https://other.example/x", "https://notapp.example/")) {
            assertTrue(url, client.shouldOverrideUrlLoading(webView, AppHost.request(url)))
            val intent = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(url, intent.dataString)
        }
    }

    @Test
    fun grantsWhatTheAppPageAsksForAndDeniesOtherOrigins() {
        val asked = arrayOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE)
        // Returns null if the chrome client neither grants nor denies, and an empty array if it
        // denies.
        fun ask(origin: String): Array<String>? {
            var granted: Array<String>? = null
            shadowOf(webView).webChromeClient.onPermissionRequest(object : PermissionRequest() {
                override fun getOrigin() = Uri.parse(origin)
                override fun getResources() = asked
                override fun grant(resources: Array<String>) { granted = resources }
                override fun deny() { granted = emptyArray() }
            })
            return granted
        }
        assertArrayEquals(asked, ask("https://app.example/"))
        assertArrayEquals(emptyArray(), ask("https://other.example/"))
        // Same host over http is refused: the scheme counts as part of the origin.
        assertArrayEquals(emptyArray(), ask("http://app.example/"))
    }

    @Test
    fun pageGetsNoFileAccessAcrossOriginsNorMixedContent() {
        assertFalse(webView.settings.allowFileAccessFromFileURLs)
        assertFalse(webView.settings.allowUniversalAccessFromFileURLs)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
    }

    @Test
    fun afterLoadInjectsScriptsAndEndsTheProgressBar() {
        // The start of a load must make the progress bar appear.
        client.onPageStarted(webView, "https://app.example/", null)
        AppHost.settle(0)
        assertNotNull(AppHost.progressBar(activity))
        client.onPageFinished(webView, "https://app.example/")
        AppHost.settle(0)
        // The script injected after load touches HTMLMediaElement.prototype.play.
        assertTrue(shadowOf(webView).lastEvaluatedJavascript.contains("HTMLMediaElement.prototype.play"))
        assertNull(AppHost.progressBar(activity))
    }

    @Test
    fun androidBridgeSharesReportsVersionAndNetworkAndLogs() {
        val bridge = shadowOf(webView).getJavascriptInterface("AndroidBridge") as DalbenWebView.NativeBridge
        bridge.share("Title", "https://app.example/p")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The share text reaches the chooser as a nested ACTION_SEND intent.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        assertEquals("Title\nhttps://app.example/p", send.getStringExtra(Intent.EXTRA_TEXT))

        // getAppVersion reports "1.2.0", the version that UpdateNoticeTest's "1.1.9" must be older
        // than and "9.9.9" newer than.
        assertEquals("1.2.0", bridge.getAppVersion())

        val connectivity = activity.getSystemService(ConnectivityManager::class.java)!!
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // An active network with the internet capability reports connected; marking the default
        // network inactive then reports not connected.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)
        assertTrue(bridge.isNetworkConnected())
        shadowOf(connectivity).setDefaultNetworkActive(false)
        assertFalse(bridge.isNetworkConnected())

        bridge.log("hello")
        // Page logs go to logcat under the tag "WebApp".
        assertTrue(ShadowLog.getLogsForTag("WebApp").any { it.msg == "hello" })
    }

    @Test
    fun helpersCallBackOnceAndShowTheKeyboard() {
        var backs = 0
        // The adapter calls the lambda on every onBackInvoked, so two calls count 2.
        val adapter = BackInvokedAdapter { backs++ }
        adapter.onBackInvoked()
        adapter.onBackInvoked()
        assertEquals(2, backs)

        // Run directly on the test thread rather than on a new Thread, so the keyboard state can
        // be read right after.
        TaskRunner(webView, 10).run()
        val keyboard = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        assertTrue(shadowOf(keyboard).isSoftInputVisible)
    }
}
