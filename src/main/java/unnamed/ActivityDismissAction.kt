/*
 * Click and dismiss handler for the update dialog; any mode other than 1 only clears the notice,
 * and the null value removes the dialog on the next recomposition.
 */
package unnamed

import android.content.Intent
import android.net.Uri

import org.garlaro.android.MainActivity
import org.garlaro.android.webview.DalbenWebView

/**
 * Closes the update notice; mode 1 (confirm) first opens the site with ACTION_VIEW.
 */
class ActivityDismissAction(private val activity: MainActivity, private val mode: Int) : Function0<Unit> {
    override fun invoke() {
        if (mode == 1) {
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(DalbenWebView.BASE_URL)))
        }
        // Reached only after startActivity returns; if that throws, for example when nothing
        // handles the link, the notice stays up.
        activity.pendingUpdate.value = null
    }
}
