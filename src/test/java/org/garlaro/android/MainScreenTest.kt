/*
 * Checks the main screen's reaction to WebView events. It covers the error page and its retry, the
 * thin progress bar, the file picker's answers to the page, and pausing the WebView on leave. The
 * fail helper feeds an error for a chosen code to the WebViewClient and settles, so each assertion
 * sees the redrawn screen.
 */
package org.garlaro.android

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebViewClient
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {

    private val controller = AppHost.startMainScreen()
    private val activity = controller.get()
    private val webView = AppHost.webView(activity)
    private val client = shadowOf(webView).webViewClient
    private val chrome = shadowOf(webView).webChromeClient

    /**
     * mainFrame false simulates a failed sub-resource rather than the page itself.
     */
    private fun fail(code: Int, mainFrame: Boolean = true) {
        client.onReceivedError(webView, AppHost.request("https://app.example/", mainFrame), object : WebResourceError() {
            override fun getErrorCode() = code
            override fun getDescription() = "error"
        })
        AppHost.settle(0)
    }

    @Test
    fun errorPageShowsTheMessageForItsCodeAndRetryLoadsHomeAgain() {
        // A sub-resource failure must not bring up the error page.
        fail(WebViewClient.ERROR_HOST_LOOKUP, mainFrame = false)
        assertFalse(AppHost.texts(activity).contains("重试"))

        fail(WebViewClient.ERROR_HOST_LOOKUP)
        assertTrue(AppHost.texts(activity).containsAll(listOf("DNS 解析失败", "请检查网络后重试", "重试")))
        // A later main-frame error replaces the shown message with the one for its code.
        fail(WebViewClient.ERROR_CONNECT)
        assertTrue(AppHost.texts(activity).contains("无法连接服务器"))
        // A code with no message of its own gets a fallback text that carries the code.
        fail(-100)
        assertTrue(AppHost.texts(activity).contains("网络异常 (-100)"))

        val before = shadowOf(webView).lastLoadDataWithBaseURL
        AppHost.click(activity, "重试")
        assertFalse(AppHost.texts(activity).contains("重试"))
        val after = shadowOf(webView).lastLoadDataWithBaseURL
        // A new load object is created even though the base URL stays the same.
        assertNotSame(before, after)
        assertEquals("https://app.example/", after.baseUrl)
    }

    @Test
    @OptIn(ExperimentalComposeUiApi::class)
    fun progressBarShowsWhileLoadingAndHidesOnError() {
        assertNull(AppHost.progressBar(activity))
        client.onPageStarted(webView, "https://app.example/", null)
        AppHost.settle(0)
        // The bar starts at 0.10 as soon as a load begins, before any progress event.
        assertEquals(0.10f, AppHost.progressBar(activity))
        // Lays out the compose view so node sizes are real numbers rather than zero.
        AppHost.find(activity.window.decorView, ViewRootForTest::class.java).single().measureAndLayoutForTest()
        val bar = AppHost.nodes(activity).first { it.config.contains(SemanticsProperties.ProgressBarRangeInfo) }
        // For example, a bar 1080 px wide must be under 108 px high.
        assertTrue("a thin bar at the top", bar.size.height * 10 < bar.size.width)
        chrome.onProgressChanged(webView, 50)
        AppHost.settle(0)
        // Progress 50 out of 100 shows as 0.5.
        assertEquals(0.5f, AppHost.progressBar(activity))
        fail(WebViewClient.ERROR_TIMEOUT)
        // An error hides the bar even in the middle of a load.
        assertNull(AppHost.progressBar(activity))
        assertTrue(AppHost.texts(activity).contains("网络连接超时"))
    }

    @Test
    fun filePickerAnswersThePageWithThePickedFileOrNull() {
        val answers = mutableListOf<Array<Uri>?>()
        val picked = Uri.parse("content://files/report.pdf")
        // Each call opens one picker and returns the intent it started for a result.
        fun choose(): Intent {
            chrome.onShowFileChooser(webView, ValueCallback { answers.add(it) }, Params())
            return shadowOf(activity).nextStartedActivityForResult.intent
        }

        val pick = choose()
        assertEquals(Intent.ACTION_GET_CONTENT, pick.action)
        assertEquals("*/*", pick.type)
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, Intent().setData(picked))
        // A picked file reaches the page as a one-element array.
        assertArrayEquals(arrayOf(picked), answers.single())

        shadowOf(activity).receiveResult(choose(), Activity.RESULT_CANCELED, null)
        assertEquals(2, answers.size)
        // Cancelling answers the page with null instead of leaving it waiting.
        assertNull(answers[1])

        // Still pending when the screen leaves: answered with null once.
        choose()
        // The third picker is still open here; destroying the activity answers it with null
        // exactly once.
        AppHost.leave(controller)
        assertEquals(3, answers.size)
        assertNull(answers[2])
    }

    @Test
    fun leavingTheScreenPausesTheWebView() {
        assertFalse(shadowOf(webView).wasOnPauseCalled())
        AppHost.leave(controller)
        assertTrue(shadowOf(webView).wasOnPauseCalled())
    }

    /**
     * Minimal chooser parameters; the intent asserted above is ACTION_GET_CONTENT, not the blank
     * one createIntent returns.
     */
    private class Params : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf("*/*")
        override fun isCaptureEnabled() = false
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent()
    }
}
