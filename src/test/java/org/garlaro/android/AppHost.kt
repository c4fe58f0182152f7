/*
 * Drives MainActivity under Robolectric on the test thread. build and startMainScreen create it,
 * and settle advances the main looper and real time so coroutine delays finish. The finders walk
 * the view tree and the Compose semantics to read what is on screen. Every action that changes the
 * screen ends with settle, so callers can assert right after it.
 */
package org.garlaro.android

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import okhttp3.OkHttpClient
import org.garlaro.android.webview.DalbenWebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** What the tests and the launcher do as the phone and its user: start the app, wait, read and tap. */
object AppHost {
    /**
     * Same two permissions, in the same order, as MainActivity asks for; StartTest compares the
     * requested list with this.
     */
    val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)

    /** Builds MainActivity; its permissions already held when [granted], and [client] set before onCreate. */
    fun build(granted: Boolean, client: OkHttpClient? = null): ActivityController<MainActivity> {
        // Granted on the shadow application before the activity exists, so checkSelfPermission in
        // onCreate already sees them.
        if (granted) shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
        val controller = Robolectric.buildActivity(MainActivity::class.java)
        // get() creates the instance without running onCreate, so the client is swapped before the
        // update request is made.
        if (client != null) controller.get().httpClient = client
        // setup() runs the lifecycle through create, start and resume, so onCreate has run when
        // this returns.
        return controller.setup()
    }

    /** Starts the app with its permissions held and waits until the splash has passed. */
    fun startMainScreen(client: OkHttpClient? = null): ActivityController<MainActivity> {
        val controller = build(true, client)
        // 1700 ms covers the 1500 ms splash delay with 200 ms to spare.
        settle(1700)
        return controller
    }

    /** A request as the browser engine hands it to the WebView's client. */
    fun request(url: String, mainFrame: Boolean = true): WebResourceRequest = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /**
     * The user leaves: the activity is destroyed. The looper is run afterwards, as Compose's
     * dispatcher for this thread outlives the test and would wait for work the next test drops.
     */
    fun leave(controller: ActivityController<MainActivity>) {
        // Destroying disposes the composition, which runs effects such as MainScreenDisposable.
        controller.pause().stop().destroy()
        settle(0)
    }

    /** The user allows the permissions the activity asked for. */
    fun allowRequestedPermissions(activity: Activity) {
        val request = shadowOf(activity).lastRequestedPermission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*request.requestedPermissions)
        // Delivers the result as the system would, which reaches permLauncher's callback and sets
        // the content.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_GRANTED }
        )
        settle(0)
    }

    /**
     * Runs the main looper's work and a second of frames, waits real time (coroutine delays start
     * in the first run and end in the wait), then runs them again.
     */
    fun settle(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        // Example: settle(1700) composes the splash and starts its 1500 ms delay in the first
        // idle, covers it with the sleep, then runs the resumed coroutine and the recomposition to
        // the main screen in the second idle.
        Thread.sleep(millis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    fun webViews(activity: Activity): List<DalbenWebView> = find(activity.window.decorView, DalbenWebView::class.java)

    fun webView(activity: Activity): DalbenWebView = webViews(activity).single()

    /**
     * Depth first, the view before its children, so results follow on-screen tree order; a
     * matching view's own children are not searched.
     */
    fun <T> find(view: View, type: Class<T>): List<T> = when {
        type.isInstance(view) -> listOf(type.cast(view))
        view is ViewGroup -> (0 until view.childCount).flatMap { find(view.getChildAt(it), type) }
        else -> emptyList()
    }

    /** The merged semantics nodes of every compose view in the activity and its latest dialog. */
    fun nodes(activity: Activity): List<SemanticsNode> {
        // The dialog window is searched only while showing, since a dismissed AlertDialog may
        // still be the latest one.
        val roots = listOfNotNull(activity.window.decorView, ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView)
        // Compose views expose their semantics owner through ViewRootForTest.
        return roots.flatMap { find(it, ViewRootForTest::class.java) }.flatMap { flatten(it.semanticsOwner.rootSemanticsNode) }
    }

    /**
     * Pre-order: each node before its children.
     */
    private fun flatten(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap { flatten(it) }

    fun texts(activity: Activity): List<String> =
        nodes(activity).flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    /** Where the progress bar stands, or null while it is hidden. */
    fun progressBar(activity: Activity): Float? = nodes(activity)
        .firstNotNullOfOrNull { it.config.getOrNull(SemanticsProperties.ProgressBarRangeInfo) }?.current

    /** Taps the clickable element that shows [text]. */
    fun click(activity: Activity, text: String) {
        // first throws when no clickable node shows the text, which fails the calling test.
        val node = nodes(activity).first { node ->
            node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text } &&
                node.config.getOrNull(SemanticsActions.OnClick) != null
        }
        // The action holder is non-null because the filter above checked it; its lambda is invoked
        // as a tap would.
        node.config[SemanticsActions.OnClick].action!!.invoke()
        settle(0)
    }
}
