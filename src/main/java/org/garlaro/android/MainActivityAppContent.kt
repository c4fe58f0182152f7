/*
 * Draws the activity's whole UI from two Compose states. showSplash chooses between a full-screen
 * splash image on primaryBlue and a Surface holding MainScreen. The activity's pendingUpdate
 * decides whether an update AlertDialog is drawn on top. appContentEffect clears showSplash after
 * its delay, and a write to either state recomposes this lambda.
 */
package org.garlaro.android

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import org.garlaro.android.ui.theme.primaryBlue
import unnamed.ActivityDismissAction

/**
 * Composable lambda that shows the splash while showSplash is true, then the main surface, with
 * the update dialog on top of either.
 */
internal class MainActivityAppContent(
    private val activity: MainActivity,
    private val showSplash: MutableState<Boolean>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        if (showSplash.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(primaryBlue),
                contentAlignment = Alignment.Center
            ) {
                // Crop fills the whole box without distorting the image, cutting off whatever
                // overflows.
                Image(
                    painter = painterResource(id = R.drawable.splash_bg),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop
                )
            }
            // Keyed on Unit, so this starts once each time the splash branch enters composition
            // and is cancelled if that branch leaves first.
            LaunchedEffect(Unit) {
                appContentEffect(showSplash)
            }
        } else {
            // Application complète
            Surface(
                modifier = Modifier.fillMaxSize()
            ) {
                mainActivityContent()
            }
        }

        // Checked after both branches, so the dialog can appear over the splash as well as the
        // main content; every slot uses this one captured notice.
        val notice = activity.pendingUpdate.value
        if (notice != null) {
            // A back press or a tap outside the dialog takes mode 0, the same as the dismiss
            // button: the notice is cleared and nothing is opened.
            AlertDialog(
                onDismissRequest = ActivityDismissAction(activity, 0),
                confirmButton = { appContentConfirmButton(activity, notice) },
                dismissButton = { appContentDismissButton(activity) },
                title = { appContentTitle(notice) },
                text = { appContentText(notice) }
            )
        }
    }
}
