/*
 * Runs the action chosen by mode on the given target, which must have the type that mode casts it
 * to: 6 forwards to DalbenWebView.runPostedAction, 7 checks for an update, 10 shows the soft
 * keyboard, others do nothing.
 */
package unnamed

import android.view.View
import android.view.inputmethod.InputMethodManager

import okhttp3.Request

import org.garlaro.android.MainActivity
import org.garlaro.android.webview.DalbenWebView

class TaskRunner(private val target: Any?, private val mode: Int) : Runnable {
    override fun run() {
        when (mode) {
            6 -> DalbenWebView.runPostedAction(target as DalbenWebView)
            7 -> {
                val activity = target as MainActivity
                // Reads the update notice: version, info and an optional message, one per line
                try {
                    // Blocking call, so mode 7 must run off the UI thread; any exception ends the
                    // check with no notice.
                    val response = activity.httpClient.newCall(
                        Request.Builder().url("https://updates.example/gx").build()
                    ).execute()
                    val text = response.use { it.body?.string() } ?: return
                    // Blank lines are dropped, so "\n2.1\nfixes\n" gives version "2.1", info
                    // "fixes" and the default message.
                    val lines = text.lines().map { it.trim() }.filter { it.isNotBlank() }
                    if (lines.size < 2) {
                        return
                    }
                    val latestVersion = lines[0]
                    val updateInfo = lines[1]
                    val message = if (2 < lines.size) lines[2] else "\u6709\u65b0\u7248\u672c\u53ef\u7528"
                    // A null versionName compares as "0".
                    val versionName = activity.packageManager
                        .getPackageInfo(activity.packageName, 0).versionName
                    if (MainActivity.compareVersions(latestVersion, versionName ?: "0") > 0) {
                        // The notice is posted to the UI thread only when compareVersions returns
                        // a positive value.
                        activity.runOnUiThread(UpdateNoticeRunnable(activity, latestVersion, updateInfo, message))
                    }
                } catch (e: Exception) {
                }
            }
            10 -> {
                val view = target as View
                (view.context.getSystemService("input_method") as InputMethodManager).showSoftInput(view, 0)
            }
        }
    }
}
