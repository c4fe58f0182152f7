/*
 * Adapts a lambda to OnBackInvokedCallback, running it on each back invocation.
 */
package unnamed

import android.window.OnBackInvokedCallback

class BackInvokedAdapter(private val onBack: () -> Unit) : OnBackInvokedCallback {
    override fun onBackInvoked() {
        onBack()
    }
}
