/*
 * A DalbenWebView action that ignores its argument.
 */
package unnamed

import org.garlaro.android.webview.DalbenWebView

class WebViewNoOpAction : Function1<DalbenWebView, Unit> {
    // Intentionally does nothing
    override fun invoke(webView: DalbenWebView) {
    }
}
