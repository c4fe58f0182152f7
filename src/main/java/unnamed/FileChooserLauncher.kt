package unnamed

import android.net.Uri
import android.webkit.ValueCallback

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState

/**
 * The types that launcher, callbackState and arg must have depend on mode; a mismatch throws
 * ClassCastException at invoke time.
 */
class FileChooserLauncher(
    private val mode: Int,
    private val launcher: Any?,
    private val callbackState: Any?
) : Function1<Any?, Any?> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(arg: Any?): Any? =
        when (mode) {
            // Remembers the WebView callback and opens the system picker for any file type
            0 -> {
                // Stored before launching, so the picker result finds this callback pending.
                val callback = arg as ValueCallback<Array<Uri>>
                (callbackState as MutableState<ValueCallback<Array<Uri>>?>).value = callback
                (launcher as ManagedActivityResultLauncher<String, *>).launch("*/*")
                Unit
            }
            else -> Unit
        }
}
