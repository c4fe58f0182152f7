/*
 * Colour constants for the UI; primaryBlue fills the splash background.
 */
package org.garlaro.android.ui.theme

import androidx.compose.ui.graphics.Color

val primaryBlue = Color(0xFF4A6CF7)
val burgundy = Color(0xFF800020)
