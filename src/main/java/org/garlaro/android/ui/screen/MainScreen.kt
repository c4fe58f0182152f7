/*
 * Shows a full-screen WebView with a thin top progress bar and an error page with a retry button
 * drawn over it. All screen state lives in remembered holders created here; the WebView factory
 * receives them, and the overlays recompose from whatever values get written into them. A
 * GetContent launcher is tied to the shared file path callback. When the screen leaves
 * composition, one effect pauses the held WebView and the other runs the file picker handler.
 */
package org.garlaro.android.ui.screen

import android.content.res.Configuration
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.SignalWifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import org.garlaro.android.ui.theme.burgundy
import org.garlaro.android.ui.theme.primaryBlue
import org.garlaro.android.webview.DalbenWebView
import unnamed.FilePickerCallbackHandler
import unnamed.NoOpClickAction
import unnamed.RetryAction
import unnamed.WebViewFactory
import unnamed.WebViewNoOpAction

/**
 * 主界面 — 全屏 WebView 包装器
 */
@Composable
fun MainScreen() {

    val context = LocalContext.current
    // Masks uiMode down to its night bits before comparing, so other mode bits set alongside night
    // mode do not break the match; the value is read fresh on each recomposition rather than
    // remembered.
    val isDarkTheme = context.resources.configuration.uiMode and
            Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES

    // ── 状态 ────────────────────────────────────────────────────
    val loading = remember { mutableStateOf(false) }
    // Once true, the error page shows and the progress bar hides; in this code only a page start
    // clears it, and the retry action also receives it.
    val hasError = remember { mutableStateOf(false) }
    // Fraction from 0 to 1; the listener divides the WebView percent by 100, so 45 becomes 0.45.
    val progress = remember { mutableFloatStateOf(0f) }
    // Empty means there is no specific message, and the error page then shows its default title.
    val errorMsg = remember { mutableStateOf("") }
    // Null until a view is stored; the retry action and the dispose effect reach the WebView only
    // through this holder, and the pause is skipped while it is null.
    val dalbenWebView = remember { mutableStateOf<DalbenWebView?>(null) }
    // Pending file chooser callback shared by the launcher's result handler, the WebView factory
    // and the second dispose effect.
    val filePathCallback = remember { mutableStateOf<android.webkit.ValueCallback<Array<android.net.Uri>>?>(null) }

    // ── 文件选择 Launcher ────────────────────────────────────────
    val fileLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
        FilePickerCallbackHandler(filePathCallback, 0) as (android.net.Uri?) -> Unit
    )

    // ── UI ──────────────────────────────────────────────────────
    Box(
        modifier = Modifier
            .fillMaxSize()
            ,
        contentAlignment = Alignment.TopStart
    ) {

        // The factory gets the same state holders that the overlays read, so whatever it writes
        // into them drives the progress bar and the error page.
        AndroidView(
            factory = WebViewFactory(
                fileLauncher,
                filePathCallback,
                loading,
                hasError,
                progress,
                errorMsg,
                dalbenWebView
            ),
            modifier = Modifier.fillMaxSize(),
            update = WebViewNoOpAction()
        )

        // 顶部进度条 — 渐入渐出动画
        androidx.compose.animation.AnimatedVisibility(
            visible = loading.value && !hasError.value && progress.floatValue in 0.10f..0.99f,
            modifier = Modifier.align(Alignment.TopCenter),
            enter = androidx.compose.animation.fadeIn(
                animationSpec = androidx.compose.animation.core.tween(200)
            ),
            exit = androidx.compose.animation.fadeOut(
                animationSpec = androidx.compose.animation.core.tween(400)
            )
        ) {
            // Shown only while loading, with no error and progress between 0.10 and 0.99: a page
            // start seeds 0.10, so the bar appears at once, and a progress of 100 (1.0) hides it
            // even before the finish event arrives.
            LinearProgressIndicator(
                progress = { progress.floatValue },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(2.dp)
                    .systemBarsPadding(),
                color = primaryBlue,
                trackColor = primaryBlue.copy(alpha = 0.15f),
                strokeCap = StrokeCap.Round
            )
        }

        // 错误页面 — 渐入渐出动画
        androidx.compose.animation.AnimatedVisibility(
            visible = hasError.value,
            modifier = Modifier.align(Alignment.Center),
            enter = androidx.compose.animation.fadeIn(
                animationSpec = androidx.compose.animation.core.tween(300)
            ),
            exit = androidx.compose.animation.fadeOut(
                animationSpec = androidx.compose.animation.core.tween(200)
            )
        ) {
            // Fills the centered box and paints a background over the WebView; the no-op clickable
            // takes taps in this area so they do not reach the page beneath.
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .clickable(onClick = NoOpClickAction())
                    // 深色与浅色主题均使用背景色
                    .background(if (isDarkTheme) MaterialTheme.colorScheme.background else MaterialTheme.colorScheme.background),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Icon(
                    imageVector = Icons.Rounded.SignalWifiOff,
                    contentDescription = null,
                    modifier = Modifier.size(48.dp).alpha(0.6f),
                    tint = primaryBlue
                )
                Spacer(modifier = Modifier.height(16.dp))
                // Shows the listener's mapped message, such as the timeout text, or the default
                // title when the message is blank.
                Text(
                    text = errorMsg.value.ifBlank { "网络不给力" },
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium
                )
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = "请检查网络后重试",
                    color = burgundy,
                    style = MaterialTheme.typography.bodyMedium
                )
                Spacer(modifier = Modifier.height(24.dp))
                // The retry action receives the error flag and the WebView holder; this overlay
                // fades out as soon as hasError becomes false.
                Button(
                    onClick = RetryAction(hasError, dalbenWebView),
                    shape = RoundedCornerShape(24.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = primaryBlue
                    )
                ) {
                    Text(
                        text = "重试",
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.SemiBold
                    )
                }
            }
        }
    }

    // ── 离开界面时暂停 WebView ──────────────────────────────────
    DisposableEffect(Unit) {
        // Keyed on Unit, so it is set up once and disposed only when MainScreen leaves
        // composition; the returned object's dispose pauses the stored WebView.
        WebViewDisposeEffect(dalbenWebView)
    }
    // Answers a file chooser callback still pending when the screen leaves.
    DisposableEffect(Unit) {
        // The handler is built with mode 1 here rather than the 0 given to the launcher, and is
        // invoked with null; its result is what gets disposed when the screen leaves.
        FilePickerCallbackHandler(filePathCallback, 1)(null) as DisposableEffectResult
    }
}
