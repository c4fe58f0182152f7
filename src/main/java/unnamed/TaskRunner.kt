package unnamed

import android.view.View
import android.view.inputmethod.InputMethodManager

import androidx.activity.ComponentActivity
import androidx.activity.ComponentDialog
import androidx.compose.material.ripple.RippleHostView
import androidx.compose.ui.contentcapture.AndroidContentCaptureManager
import androidx.compose.ui.platform.AndroidComposeView
import androidx.compose.ui.platform.AndroidComposeViewAccessibilityDelegateCompat
import androidx.compose.ui.text.input.TextInputServiceAndroid
import androidx.compose.ui.viewinterop.AndroidViewHolder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner

import okhttp3.Request

import org.garlaro.android.MainActivity
import org.garlaro.android.webview.DalbenWebView

/**
 * mode picks the action and the type target is cast to; a mismatched target throws
 * ClassCastException.
 */
class TaskRunner(private val target: Any?, private val mode: Int) : Runnable {
    override fun run() {
        val target = this.target
        when (mode) {
            0 -> AndroidComposeView.b(target as AndroidComposeView)
            1 -> AndroidComposeViewAccessibilityDelegateCompat.c(target as AndroidComposeViewAccessibilityDelegateCompat)
            2 -> AndroidContentCaptureManager.a(target as AndroidContentCaptureManager)
            3 -> AndroidViewHolder.a(target as Function0<*>)
            4 -> {
                val activity = target as ComponentActivity
                // Known failures of a late back press are swallowed, anything else is rethrown
                try {
                    ComponentActivity.f(activity)
                } catch (e: IllegalStateException) {
                    // Matched by exact message text, so the same failure with any other wording is
                    // rethrown.
                    if (e.message != "Can not perform this action after onSaveInstanceState") {
                        throw e
                    }
                } catch (e: NullPointerException) {
                    if (e.message != "Attempt to invoke virtual method 'android.os.Handler android.app.FragmentHostCallback.getHandler()' on a null object reference") {
                        throw e
                    }
                }
            }
            5 -> ComponentDialog.a(target as ComponentDialog)
            6 -> DalbenWebView.runPostedAction(target as DalbenWebView)
            7 -> {
                val activity = target as MainActivity
                // Reads the update notice: version, info and an optional message, one per line
                try {
                    // execute() blocks, so this mode must run off the main thread; any exception,
                    // including network failure, ends it without a notice.
                    val response = activity.httpClient.newCall(
                        Request.Builder().url("https://updates.example/gx").build()
                    ).execute()
                    // use closes the response either way; a missing body ends the run quietly.
                    val text = response.use { it.body?.string() } ?: return
                    // Blank lines are dropped before counting, so "2.0\n\nnotes" gives two lines:
                    // version "2.0" and info "notes".
                    val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
                    if (lines.size < 2) {
                        return
                    }
                    val latestVersion = lines[0]
                    val updateInfo = lines[1]
                    // A third line, when present, replaces the default message.
                    val message = if (2 < lines.size) lines[2] else "\u6709\u65b0\u7248\u672c\u53ef\u7528"
                    val versionName = activity.packageManager
                        .getPackageInfo(activity.packageName, 0).versionName
                    // A null versionName is compared as "0"; the notice is posted only when
                    // compareVersions returns a positive value.
                    if (MainActivity.compareVersions(latestVersion, versionName ?: "0") > 0) {
                        activity.runOnUiThread(UpdateNoticeRunnable(activity, latestVersion, updateInfo, message))
                    }
                } catch (e: Exception) {
                }
            }
            8 -> {
                val owner = target as ProcessLifecycleOwner
                val registry = owner.g
                if (owner.c == 0) {
                    owner.d = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // Checked after the pause step, so a d set just above lets ON_STOP follow ON_PAUSE
                // in the same run.
                if (owner.b == 0 && owner.d) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.e = true
                }
            }
            9 -> RippleHostView.a(target as RippleHostView)
            10 -> {
                // "input_method" is the service name for InputMethodManager; flags 0 requests the
                // keyboard with no extra behaviour.
                val view = target as View
                (view.context.getSystemService("input_method") as InputMethodManager).showSoftInput(view, 0)
            }
            else -> TextInputServiceAndroid.a(target as TextInputServiceAndroid)
        }
    }
}
