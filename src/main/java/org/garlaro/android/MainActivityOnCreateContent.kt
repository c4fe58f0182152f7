/*
 * Wraps the activity's AppContent as a composable lambda object for setContent on the path where
 * the permissions were already held.
 */
package org.garlaro.android

import androidx.compose.runtime.Composable

/**
 * Composable lambda that renders the activity's AppContent.
 */
internal class MainActivityOnCreateContent(
    private val activity: MainActivity
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        activity.AppContent()
    }
}
