/*
 * Retry handler for the error page. Both values are shared Compose state, so clearing hasError
 * redraws at once.
 */
package unnamed

import androidx.compose.runtime.MutableState

import org.garlaro.android.webview.DalbenWebView

/**
 * Hides the error page and loads the home page again in whatever WebView the holder has.
 */
class RetryAction(
    private val hasError: MutableState<Boolean>,
    private val webView: MutableState<DalbenWebView?>
) : Function0<Unit> {
    override fun invoke() {
        hasError.value = false
        // While no WebView is held, only the error is cleared.
        webView.value?.loadHome()
    }
}
