/*
 * Builds a full-size DalbenWebView for a Context, connecting its file chooser to the picker
 * launcher and the shared callback state, and its bridge listener to the loading, error, progress
 * and message states. The finished view is then published through webViewState.
 */
package unnamed

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.webkit.ValueCallback

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState

import org.garlaro.android.ui.screen.MainScreenBridgeListener
import org.garlaro.android.webview.DalbenWebView

class WebViewFactory(
    private val pickerLauncher: ManagedActivityResultLauncher<String, Uri?>,
    private val fileCallbackState: MutableState<ValueCallback<Array<Uri>>?>,
    private val loading: MutableState<Boolean>,
    private val hasError: MutableState<Boolean>,
    private val progress: MutableFloatState,
    private val errorMessage: MutableState<String>,
    private val webViewState: MutableState<DalbenWebView?>
) : Function1<Context, DalbenWebView> {
    @Suppress("UNCHECKED_CAST")
    override fun invoke(context: Context): DalbenWebView =
        DalbenWebView(context).apply {
            layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            filePickerLauncher =
                FileChooserLauncher(0, pickerLauncher, fileCallbackState) as (ValueCallback<Array<Uri>>) -> Unit
            bridgeListener =
                MainScreenBridgeListener(
                    loading,
                    hasError,
                    this@WebViewFactory.progress,
                    errorMessage
                )
            // Set last, so readers of webViewState get a view whose launcher and listener are
            // already in place.
            webViewState.value = this
        }
}
