package org.garlaro.android

import androidx.compose.runtime.Composable

/**
 * Composable lambda that renders the activity's AppContent.
 */
internal class MainActivityOnCreate2(
    private val activity: MainActivity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MainActivity.initFlag
        activity.AppContent()
    }
}
