/*
 * Meant to be posted to the main thread so the Compose state is written there; the new Triple
 * makes AppContent draw the dialog.
 */
package unnamed

import org.garlaro.android.MainActivity

/**
 * Run on the main thread: puts the update notice where the app's content shows it.
 */
class UpdateNoticeRunnable(
    private val activity: MainActivity,
    private val version: String,
    private val info: String,
    private val message: String
) : Runnable {
    override fun run() {
        activity.pendingUpdate.value = Triple(version, info, message)
    }
}
