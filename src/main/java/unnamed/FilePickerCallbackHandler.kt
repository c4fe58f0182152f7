package unnamed

import android.net.Uri
import android.webkit.ValueCallback

import androidx.compose.runtime.MutableState

import org.garlaro.android.ui.screen.MainScreenDisposable

class FilePickerCallbackHandler(
    private val callbackState: MutableState<ValueCallback<Array<Uri>>?>,
    private val mode: Int
) : Function1<Any?, Any?> {
    /**
     * Mode 0 expects a Uri or null; any other mode wraps the state in a dispose handler and
     * ignores arg.
     */
    override fun invoke(arg: Any?): Any? =
        when (mode) {
            // Hands the picked file, or a cancellation, to the pending file chooser callback
            0 -> {
                val uri = arg as Uri?
                val callback = uri?.let { selected ->
                    callbackState.value?.also { it.onReceiveValue(arrayOf(selected)) }
                }
                // When no file was picked, the pending callback still receives null, so it is
                // never left unanswered.
                if (callback == null) {
                    callbackState.value?.onReceiveValue(null)
                }
                // Cleared on every path, so each stored callback is answered at most once.
                callbackState.value = null
                Unit
            }
            // Builds the dispose handler of the effect
            else -> MainScreenDisposable(callbackState)
        }
}
