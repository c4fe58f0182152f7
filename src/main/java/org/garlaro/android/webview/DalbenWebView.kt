/*
 * Hosts a single-page web app from the APK's assets inside a configured WebView and points its
 * relative API calls at BASE_URL. The init block sets up settings and clients, then loads
 * index.html with a fetch/XHR rewriting script spliced into its head. DalbenClient serves static
 * files from assets and opens foreign links outside the view. On every finished page it re-injects
 * that script, selection-blocking CSS and an autoplay helper. The host gets page events through
 * bridgeListener and file picks through filePickerLauncher, while page scripts reach native code
 * through NativeBridge.
 */
package org.garlaro.android.webview

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.ConnectivityManager
import android.net.Uri
import android.util.AttributeSet
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import unnamed.TaskRunner

/**
 * 优化的 WebView
 * 优化点：
 * 1. 硬件加速 + cache
 * 2. JS Bridge 深度集成（分享、版本、日志）
 * 3. 自动注入 API Base URL（让前端 fetch 自动指向生产域名）
 * 4. 视频/音频播放支持（autoplay）
 * 5. 禁用文本选择（防长按复制）
 * 6. 错误回调
 * 7. 静态资源从 assets 加载
 */
@SuppressLint("SetJavaScriptEnabled")
class DalbenWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : WebView(context, attrs, defStyleAttr) {

    companion object {
        /**
         * BASE_URL is the prefix for rewritten URLs, the only origin granted permissions, and the
         * source of the host that stays inside the view.
         */
        const val BASE_URL = "https://app.example"
        private const val ASSET_ENTRY = "file:///android_asset/index.html"

        /** 注入 JS 片段：将相对 API 路径重写为绝对生产域名 */
        private val API_BASE_INJECTOR = """
(function(){
if(window.__dp)return;window.__dp=true;
var B='${BASE_URL}';
var _f=window.fetch;
window.fetch=function(u,o){
 if(typeof u==='string'&&u[0]==='/'&&u[1]!=='/')u=B+u;
 return _f.call(this,u,o);
};
var _o=XMLHttpRequest.prototype.open;
XMLHttpRequest.prototype.open=function(m,u,a,s,p){
 if(typeof u==='string'&&u[0]==='/'&&u[1]!=='/')u=B+u;
 return _o.call(this,m,u,a,s,p);
};
})();
</script>""".trimIndent().replace("\$BASE_URL", BASE_URL)

        /**
         * Pre-built eval-ready version of API_BASE_INJECTOR: strips the <script> wrapper
         * so it can be passed directly to evaluateJavascript().
         */
        private val API_BASE_INJECTOR_EVAL: String =
            API_BASE_INJECTOR.removePrefix("<script>").removeSuffix("</script>")

        /**
         * Pre-built evaluateJavascript() script: starts media playback, retrying muted when autoplay is blocked.
         */
        private val AUTOPLAY_ENABLER_JS: String = """
javascript:(function(){
    try{document.querySelectorAll('audio,video').forEach(function(el){el.muted=false;el.play().catch(function(){});})}catch(e){}
    var op=HTMLMediaElement.prototype.play;
    HTMLMediaElement.prototype.play=function(){var s=this;return op.apply(s).catch(function(e){
        if(e.name==='NotAllowedError'){s.muted=true;return op.apply(s).then(function(){s.muted=false;}).catch(function(){});}throw e;});};
})();
        """.trimIndent()

        /**
         * Pre-built style injection that disables text selection.
         */
        private val ANTI_SELECTION_CSS: String = """
javascript:(function(){
    var s=document.createElement('style');
    s.textContent='*{-webkit-touch-callout:none!important;-webkit-user-select:none!important;user-select:none!important;}';
    document.head.appendChild(s);
})();
        """.trimIndent()

        /** The action posted after loading: focuses the view. */
        fun runPostedAction(view: DalbenWebView) {
            // Focusing lets the WebView take key input, in line with the focusable flags set in
            // configureWebView.
            view.requestFocus()
        }
    }

    /**
     * Settings and clients are installed before the first load, so the entry page already runs
     * with JavaScript on and its finish event reaches DalbenClient.
     */
    init {
        configureWebView()
        configureClients()
        loadLocalEntry()
    }

    private fun configureWebView() {
        settings.apply {
            // ─── JS & 存储 ───
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true

            // ─── 缓存策略 ───
            cacheMode = WebSettings.LOAD_DEFAULT

            // ─── 渲染优化 ───
            loadsImagesAutomatically = true
            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportMultipleWindows(false)
            setSupportZoom(false)
            builtInZoomControls = false
            displayZoomControls = false

            // ─── 文件访问 ───
            allowFileAccess = true
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false

            // ─── 防泄漏密码输入 ───
            setSavePassword(false)

            // ─── 混合内容模式 ───
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // ─── 字体 ───
            textZoom = 100

            // ─── 视频自动播放 ───
            mediaPlaybackRequiresUserGesture = false
        }

        // ─── 硬件加速 ───
        setLayerType(LAYER_TYPE_HARDWARE, null)

        // ─── 禁止滚动条显示 ───
        isVerticalScrollBarEnabled = false
        isHorizontalScrollBarEnabled = false
        overScrollMode = OVER_SCROLL_NEVER

        // ─── 允许 WebView 处理触摸滚动与自身键盘 ───
        isNestedScrollingEnabled = true
        // Being focusable in touch mode lets an input in the page take focus on tap.
        isFocusable = true
        isFocusableInTouchMode = true

        // ─── 背景透明 ───
        setBackgroundColor(android.graphics.Color.TRANSPARENT)
    }

    private fun configureClients() {
        webViewClient = DalbenClient()
        webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, progress: Int) {
                // Progress is forwarded as the WebView reports it, 0 to 100, and is dropped when
                // no listener is set.
                bridgeListener?.onProgressChanged(progress)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                // Grant the requested resources to the app's own origin only.
                if (request.origin.toString().removeSuffix("/") == BASE_URL) request.grant(request.resources) else request.deny()
            }

            override fun onPermissionRequestCanceled(request: PermissionRequest) {
                // No-op
            }

            override fun onShowFileChooser(
                webView: WebView,
                cb: ValueCallback<Array<Uri>>,
                params: FileChooserParams
            ): Boolean {
                // The callback is stored and handed to filePickerLauncher; returning true claims
                // the request, so the launcher is expected to answer cb, passing null when the
                // user cancels.
                fileChooserCallback = cb
                filePickerLauncher?.invoke(cb)
                return true
            }
        }

        // Registered as AndroidBridge, so page scripts call e.g. AndroidBridge.getAppVersion();
        // only methods marked JavascriptInterface are exposed.
        addJavascriptInterface(NativeBridge(), "AndroidBridge")
    }

    /**
     * Both host hooks are cleared in onDetachedFromWindow, so a host that reattaches the view must
     * set them again.
     */
    var bridgeListener: BridgeListener? = null
    var filePickerLauncher: ((ValueCallback<Array<Uri>>) -> Unit)? = null
    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    /**
     * onPageError fires only for main-frame failures, while onPageStarted and onPageFinished fire
     * for every page load, including the entry page.
     */
    interface BridgeListener {
        fun onProgressChanged(progress: Int)
        fun onPageStarted(url: String)
        fun onPageFinished(url: String)
        fun onPageError(errorCode: Int, description: String)
    }

    /**
     * 自定义 WebViewClient：
     * - 拦截静态资源从 assets 加载
     * - 外部链接交给系统打开
     */
    inner class DalbenClient : WebViewClient() {

        /**
         * Runs for each resource request on a background thread; returning null lets WebView fetch
         * the resource normally.
         */
        override fun shouldInterceptRequest(
            view: WebView,
            request: WebResourceRequest
        ): WebResourceResponse? {
            val url = request.url.toString()
            // Only the path counts, without the query: '/app.js?v=2' has path '/app.js'. A URL
            // with no path becomes '/', which matches no extension and goes to the network.
            val path = request.url.path ?: "/"

            // 不拦截 API 请求，让它们走正常网络（带 cookie/auth header）
            if (path.startsWith("/api/")
                || path.startsWith("/auth/")
                || path.startsWith("/ws")
                || url.contains("7caiyun.com")
                || url.contains("volcengineapi.com")
            ) {
                // API, auth and socket paths, plus two named external service hosts, always go to
                // the network.
                return null
            }

            // 可拦截的静态资源 MIME 类型
            val mime = when {
                // Only the path's ending is checked, so a matching file name from any host not
                // excluded above is looked up in assets; types such as .json or .mp4 are never
                // intercepted.
                path.endsWith(".css") -> "text/css"
                path.endsWith(".js") -> "application/javascript"
                path.endsWith(".html") -> "text/html"
                path.endsWith(".svg") -> "image/svg+xml"
                path.endsWith(".png") -> "image/png"
                path.endsWith(".jpg") || path.endsWith(".jpeg") -> "image/jpeg"
                path.endsWith(".webp") -> "image/webp"
                path.endsWith(".woff2") -> "font/woff2"
                else -> return null
            }

            // 尝试从 assets 加载本地文件
            val assetPath = path.removePrefix("/")
            // Example: '/img/logo.png' opens the asset 'img/logo.png' as image/png; if no such
            // asset exists, loadAsset returns null and the request falls through to the network.
            return loadAsset(assetPath, mime)
        }

        /**
         * The asset stream goes to WebResourceResponse to be read. UTF-8 is declared for every
         * type, images and fonts included, and the CORS header lets any origin read the response.
         */
        private fun loadAsset(assetPath: String, mime: String): WebResourceResponse? {
            return try {
                WebResourceResponse(
                    mime,
                    "UTF-8",
                    200,
                    "OK",
                    mapOf(
                        "Access-Control-Allow-Origin" to "*"
                    ),
                    context.assets.open(assetPath)
                )
            } catch (e: Exception) {
                // Any failure, such as a missing asset, yields null rather than an error response.
                null
            }
        }

        override fun onPageStarted(view: WebView, url: String, fav: Bitmap?) {
            bridgeListener?.onPageStarted(url)
        }

        override fun onPageFinished(view: WebView, url: String) {
            // 页面加载完成 → 注入优化的 JS
            injectScripts()
            // Flushing after the injection persists cookies set during the load before the
            // listener is told the page finished.
            CookieManager.getInstance().flush()
            bridgeListener?.onPageFinished(url)
        }

        override fun onReceivedError(
            view: WebView,
            request: WebResourceRequest,
            error: WebResourceError
        ) {
            // Subresource failures such as a missing image are ignored; only main-frame errors
            // reach the listener.
            if (request.isForMainFrame) {
                bridgeListener?.onPageError(error.errorCode, error.description.toString())
            }
        }

        override fun shouldOverrideUrlLoading(
            view: WebView,
            request: WebResourceRequest
        ): Boolean {
            val url = request.url.toString()
            // 同域名内跳转不拦截；外部链接用系统浏览器打开
            if (isAppHost(request.url.host) || url.startsWith("file://")) return false
            try {
                context.startActivity(Intent(Intent.ACTION_VIEW, request.url))
            } catch (_: Exception) {}
            return true
        }

        /**
         * With app host 'app.example', 'APP.example' and 'cdn.app.example' match but
         * 'myapp.example' does not, because the suffix check includes the leading dot.
         */
        private fun isAppHost(host: String?): Boolean {
            val appHost = Uri.parse(BASE_URL).host ?: return false
            if (host == null) return false
            return host.equals(appHost, ignoreCase = true) ||
                host.endsWith(".$appHost", ignoreCase = true)
        }
    }

    /**
     * JS ↔ 原生 桥接
     */
    inner class NativeBridge {
        /**
         * Bridge methods run on a WebView background thread; share sends the title and URL on two
         * lines through the system chooser.
         */
        @JavascriptInterface
        fun share(title: String, url: String) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_SUBJECT, title)
                putExtra(Intent.EXTRA_TEXT, "$title\n$url")
            }
            context.startActivity(Intent.createChooser(intent, "分享"))
        }

        @JavascriptInterface
        fun getAppVersion(): String {
            return try {
                // Falls back to '1.0.0' when versionName is null or the package lookup throws.
                context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0.0"
            } catch (_: Exception) {
                "1.0.0"
            }
        }

        @JavascriptInterface
        fun isNetworkConnected(): Boolean = isNetworkAvailable()

        @JavascriptInterface
        fun log(msg: String) {
            Log.d("WebApp", msg)
        }
    }

    // ─── 导航辅助 ───

    fun loadHome() {
        loadLocalEntry()
    }

    /**
     * Every literal '<head>' gets the injector, which ends in its own closing tag, so it runs
     * before page scripts. A head tag with attributes does not match and leaves only the
     * onPageFinished injection.
     */
    fun loadLocalEntry() {
        try {
            val html = context.assets.open("index.html").bufferedReader().use { it.readText() }
            val injectedHtml = html.replace(
                "<head>",
                "<head><script>${API_BASE_INJECTOR}"
            )
            loadDataWithBaseURL(
                "https://app.example/",
                injectedHtml,
                "text/html",
                "UTF-8",
                null
            )
            // 加载后获取焦点
            post(TaskRunner(this, 6))
        } catch (_: Exception) {
            // If reading or loading throws, the raw asset loads by file URL without the spliced
            // script, and the rewriting starts only at onPageFinished.
            loadUrl(ASSET_ENTRY)
        }
    }

    /** 注入所有自定义 JS（页面加载完成后调用） */
    private fun injectScripts() {
        // URL rewriting goes first so later scripts already see the wrapped fetch; all three
        // results are ignored.
        evaluateJavascript("javascript:${API_BASE_INJECTOR_EVAL}", null)
        evaluateJavascript(ANTI_SELECTION_CSS, null)
        // The autoplay script unmutes and plays existing media, then wraps play() so a
        // NotAllowedError retries muted and unmutes once playback starts.
        evaluateJavascript(AUTOPLAY_ENABLER_JS, null)
    }

    fun isNetworkAvailable(): Boolean {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // True only when an active network exists and reports the internet capability, which does
        // not show that BASE_URL is reachable.
        val network = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(network) ?: return false
        return caps.hasCapability(android.net.NetworkCapabilities.NET_CAPABILITY_INTERNET)
    }

    // ─── 生命周期 ───

    fun onAppPause() {
        // pauseTimers applies to every WebView in the process, not just this one; onAppResume
        // undoes both steps in the same order.
        onPause()
        pauseTimers()
    }

    fun onAppResume() {
        onResume()
        resumeTimers()
    }

    override fun onDetachedFromWindow() {
        // Releases the host callbacks held by this view; it stays usable but reports nothing until
        // they are set again.
        fileChooserCallback = null
        filePickerLauncher = null
        bridgeListener = null
        super.onDetachedFromWindow()
    }
}
