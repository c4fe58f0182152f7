/*
 * Hosts the app's single activity. It starts a TaskRunner on its own thread and makes sure the
 * camera and microphone permissions have been asked for. It then sets AppContent, which shows a
 * splash for 1.5 seconds and then MainScreen. The update notice travels through pendingUpdate:
 * UpdateNoticeRunnable fills it, the dialog in MainActivityAppContent reads it, and
 * ActivityDismissAction clears it. The top-level composables below are the slots that this dialog
 * and the main surface call.
 */
package org.garlaro.android

import android.Manifest
import android.content.pm.PackageManager
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay
import okhttp3.OkHttpClient
import org.garlaro.android.ui.screen.MainScreen
import unnamed.ActivityDismissAction
import unnamed.TaskRunner

class MainActivity : ComponentActivity() {

    companion object {
        /** Compares dotted numeric versions part by part, missing parts as 0; positive when a is newer. */
        fun compareVersions(a: String, b: String): Int {
            // Example: "1.10" against "1.9" splits to [1, 10] and [1, 9]. Index 0 ties, and index
            // 1 compares 10 with 9, so the result is positive. A part that is missing or not a
            // number, such as the "a" in "1.a", counts as 0, so "1.2" equals "1.2.0".
            val left = a.split(".")
            val right = b.split(".")
            for (i in 0 until maxOf(left.size, right.size)) {
                val diff = (left.getOrNull(i)?.toIntOrNull() ?: 0).compareTo(right.getOrNull(i)?.toIntOrNull() ?: 0)
                if (diff != 0) return diff
            }
            return 0
        }
    }

    /** Client of the update check; replaceable before onCreate. */
    var httpClient = OkHttpClient()

    /** The update notice waiting to be shown: version, info and message. */
    val pendingUpdate: MutableState<Triple<String, String, String>?> = mutableStateOf(null)

    /**
     * Registered in a property initializer so it exists before the activity starts, as the result
     * API requires. The callback never reads the grant map, so content is set whether the user
     * allows or denies.
     */
    val permLauncher = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        setContent { MainActivityPermLauncherContent(this)() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Started before the permission check, so it runs whether or not the request dialog comes
        // up.
        Thread(TaskRunner(this, 7)).start()
        val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
        // Content is set on only one of two paths: here when both permissions are already held,
        // otherwise in permLauncher's callback once the user answers. Nothing is composed while
        // the request is open.
        if (permissions.all { checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) {
            setContent { MainActivityOnCreateContent(this)() }
        } else {
            permLauncher.launch(permissions)
        }
    }

    @Composable
    fun AppContent() {
        // Remembered in this composition, so the splash shows once per setContent call and
        // recompositions do not bring it back.
        val showSplash = remember { mutableStateOf(true) }
        MaterialTheme {
            MainActivityAppContent(this, showSplash)()
        }
    }
}

/** Keeps the splash up for a short while, then lets the main surface show. */
suspend fun appContentEffect(showSplash: MutableState<Boolean>) {
    // 1500 ms is the splash time; the tests wait 1700 ms to get past it.
    delay(1500)
    showSplash.value = false
}

@Composable
fun mainActivityContent() {
    MainScreen()
}

@Composable
fun appContentTitle(notice: Triple<String, String, String>) {
    // The notice's third value, the message, is the dialog title.
    Text(notice.third)
}

@Composable
fun appContentText(notice: Triple<String, String, String>) {
    // Version above info, for example "9.9.9\nFaster pages".
    Text("${notice.first}\n${notice.second}")
}

@Composable
fun appContentConfirmButton(activity: MainActivity, notice: Triple<String, String, String>) {
    // Mode 1 opens the site and then clears the notice.
    TextButton(onClick = ActivityDismissAction(activity, 1)) {
        Text("更新")
    }
}

@Composable
fun appContentDismissButton(activity: MainActivity) {
    // Mode 0 only clears the notice.
    TextButton(onClick = ActivityDismissAction(activity, 0)) {
        Text("稍后")
    }
}
