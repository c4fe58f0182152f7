/*
 * Turns DalbenWebView page events into the Compose state that MainScreen reads. A page start
 * clears the error and seeds progress, progress events scale 0–100 to 0–1, a finish sets 1, and an
 * error stores a readable message.
 */
package org.garlaro.android.ui.screen

import android.webkit.WebViewClient
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import org.garlaro.android.webview.DalbenWebView

class MainScreenBridgeListener (private val loading: MutableState<Boolean>, private val hasError: MutableState<Boolean>, private val progress:  MutableFloatState, private val errorMessage: MutableState<String>): DalbenWebView.BridgeListener{

    override fun onPageStarted(url: String) {
        loading.value = true
        hasError.value = false
        // 0.10 is the lower edge of the range the progress bar shows for, so the bar appears as
        // soon as a page starts.
        progress.floatValue = 0.10f
    }

    override fun onProgressChanged(newProgress: Int) {
        progress.floatValue = newProgress / 100f
    }

    override fun onPageFinished(url: String) {
        loading.value = false
        progress.floatValue = 1f
    }

    override fun onPageError(errorCode: Int, description: String) {
        loading.value = false
        hasError.value = true
        // Codes other than the three listed get a generic message that includes the raw code.
        errorMessage.value = when (errorCode) {
            WebViewClient.ERROR_HOST_LOOKUP -> "DNS 解析失败"
            WebViewClient.ERROR_TIMEOUT -> "网络连接超时"
            WebViewClient.ERROR_CONNECT -> "无法连接服务器"
            else -> "网络异常 ($errorCode)"

        }
    }
}
