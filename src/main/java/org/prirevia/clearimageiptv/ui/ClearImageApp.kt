/*
 * Draws the app's root screen from the view model's state, picking one screen and layering a
 * loading overlay and a message banner above it. The screen choice follows a fixed priority: an
 * item being played beats an open series, which beats onboarding for an unconfigured state, with
 * the main library as the fallback. User actions go back to the view model as calls such as
 * closePlayer, toggleFavorite, saveAndLoad and clearMessage. Both overlays come after the screen
 * inside one Box, so they draw on top of it.
 */
package org.prirevia.clearimageiptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.WarningAmber
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.prirevia.clearimageiptv.ui.theme.ClearCyan
import org.prirevia.clearimageiptv.ui.theme.ClearNavy
import org.prirevia.clearimageiptv.ui.theme.ClearNavyRaised

@Composable
fun ClearImageApp(
    viewModel: ClearImageViewModel,
    isTelevision: Boolean,
    inPictureInPicture: Boolean,
    onEnterPictureInPicture: () -> Unit
) {
    val state = viewModel.state
    Box(Modifier.fillMaxSize().background(ClearNavy)) {
        when {
            // Checked first, so playback hides the series and library screens even when those
            // fields are also set; favorite is true only when the playing item's id is in the
            // favorites collection.
            state.playing != null -> {
                PlayerScreen(
                    item = state.playing,
                    favorite = state.playing.id in state.favorites,
                    inPictureInPicture = inPictureInPicture,
                    onBack = { viewModel.closePlayer() },
                    onFavorite = { viewModel.toggleFavorite(state.playing) },
                    onEnterPictureInPicture = onEnterPictureInPicture
                )
            }
            state.seriesParent != null -> SeriesScreen(state, isTelevision, viewModel)
            // The onboarding screen hands its result straight to saveAndLoad.
            !state.isConfigured -> OnboardingScreen(isTelevision) { viewModel.saveAndLoad(it) }
            else -> MainLibraryScreen(state, isTelevision, viewModel)
        }
        // Not gated on playback or picture-in-picture, so loading dims whatever screen is showing.
        if (state.isLoading) LoadingOverlay(state.busyMessage)
        // The banner is hidden in picture-in-picture and during playback. Otherwise it appears
        // when either field has content: a blank error with one warning still shows it, in the
        // info style.
        if (!inPictureInPicture && state.playing == null && (state.error.isNotBlank() || state.warnings.isNotEmpty())) {
            MessageBanner(state.error, state.warnings, { viewModel.clearMessage() }, Modifier.align(Alignment.BottomCenter))
        }
    }
}

@Composable
private fun LoadingOverlay(message: String) {
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.56f)),
        contentAlignment = Alignment.Center
    ) {
        Surface(shape = RoundedCornerShape(24.dp), color = ClearNavyRaised) {
            Column(
                Modifier.padding(horizontal = 34.dp, vertical = 28.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(14.dp)
            ) {
                CircularProgressIndicator(color = ClearCyan)
                // A blank message falls back to the generic loading text.
                Text(message.ifBlank { "Loading…" }, style = MaterialTheme.typography.titleMedium)
            }
        }
    }
}

@Composable
private fun MessageBanner(error: String, warnings: List<String>, onDismiss: () -> Unit, modifier: Modifier = Modifier) {
    // A non-blank error wins: its text, error colours and warning icon are used and every warning
    // is ignored. With a blank error and three warnings, the text is the first two joined by a
    // space.
    val isError = error.isNotBlank()
    // Without an error, show at most the first two warnings
    val text = if (isError) error else warnings.take(2).joinToString(" ")
    // Modifier order matters here. Safe-drawing insets apply first, then a 16dp margin, then width
    // is capped at 720dp before filling. On wide screens the banner stays 720dp wide, placed by
    // the caller's alignment.
    Surface(
        modifier = modifier
            .safeDrawingPadding()
            .padding(16.dp)
            .widthIn(max = 720.dp)
            .fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        color = if (isError) MaterialTheme.colorScheme.errorContainer else ClearNavyRaised,
        contentColor = if (isError) MaterialTheme.colorScheme.onErrorContainer else Color.White,
        shadowElevation = 12.dp
    ) {
        Row(
            Modifier.padding(start = 16.dp, top = 12.dp, end = 6.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(if (isError) Icons.Rounded.WarningAmber else Icons.Rounded.Info, contentDescription = null)
            Text(text, Modifier.padding(horizontal = 12.dp).weight(1f))
            IconButton(onClick = onDismiss) { Icon(Icons.Rounded.Close, contentDescription = "Dismiss") }
        }
    }
}
