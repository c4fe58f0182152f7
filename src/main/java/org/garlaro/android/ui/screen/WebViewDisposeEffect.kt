/*
 * Pauses the held DalbenWebView when its DisposableEffect is disposed, and does nothing while no
 * view is stored.
 */
package org.garlaro.android.ui.screen

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import org.garlaro.android.webview.DalbenWebView

class WebViewDisposeEffect (private val webView: MutableState<DalbenWebView?>): DisposableEffectResult {

    override fun dispose() {
        webView.value?.onAppPause()
    }

}
