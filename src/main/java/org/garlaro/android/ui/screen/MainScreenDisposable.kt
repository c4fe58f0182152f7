/*
 * Returned from a DisposableEffect, so that when the effect leaves composition, a file chooser
 * answer the page still waits for is sent as null.
 */
package org.garlaro.android.ui.screen

import android.net.Uri
import android.webkit.ValueCallback
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class MainScreenDisposable (private val callbackState: MutableState<ValueCallback<Array<Uri>>?>): DisposableEffectResult {

    /**
     * Answers a file chooser callback still pending with null, so the page is not left waiting.
     */
    override fun dispose() {
        callbackState.value?.onReceiveValue(null)
        // Cleared after answering so the same callback is never answered twice.
        callbackState.value = null
    }

}
