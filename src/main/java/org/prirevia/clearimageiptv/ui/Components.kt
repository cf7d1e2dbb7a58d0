/*
 * Shared Compose building blocks for the library screens: a network image with a placeholder for
 * each kind, cards for section counts, library items and episodes, and two toolbar icons. The
 * cards share one raised navy surface with rounded corners and take a click callback, so the
 * screens decide what opening does. Item and episode cards both draw their picture through
 * NetworkImage in a 16:9 frame.
 */
package org.prirevia.clearimageiptv.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.LiveTv
import androidx.compose.material.icons.rounded.Movie
import androidx.compose.material.icons.rounded.PictureInPictureAlt
import androidx.compose.material.icons.rounded.Radio
import androidx.compose.material.icons.rounded.Tv
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import org.prirevia.clearimageiptv.data.IptvItem
import org.prirevia.clearimageiptv.data.MediaKind
import org.prirevia.clearimageiptv.ui.theme.ClearCoral
import org.prirevia.clearimageiptv.ui.theme.ClearCyan
import org.prirevia.clearimageiptv.ui.theme.ClearNavyRaised

/**
 * The image at url, loaded by Coil. While it loads, or with no or a broken URL, a plain
 * placeholder in the kind's colour with the kind's icon shows instead.
 */
@Composable
fun NetworkImage(url: String, contentDescription: String?, kind: MediaKind, modifier: Modifier = Modifier) {
    // Keyed on url, so a new URL starts again with the placeholder instead of keeping the previous
    // image's loaded flag.
    var loaded by remember(url) { mutableStateOf(false) }
    // The when has no else branch, so every MediaKind needs its own colour and icon here.
    val (color, icon) = when (kind) {
        MediaKind.LIVE -> ClearCyan to Icons.Rounded.LiveTv
        MediaKind.MOVIE -> ClearCoral to Icons.Rounded.Movie
        MediaKind.SERIES -> Color(0xFFB9A7FF) to Icons.Rounded.Tv
        MediaKind.RADIO -> Color(0xFFFFD166) to Icons.Rounded.Radio
    }
    // The tinted background stays behind a loaded image; with ContentScale.Crop the image fills
    // the box and covers it.
    Box(modifier.background(color.copy(alpha = 0.28f)), contentAlignment = Alignment.Center) {
        // The icon stays until Coil reports success, so a slow or failed load keeps it visible;
        // the image is drawn above it in the Box.
        if (!loaded) Icon(icon, contentDescription = null, tint = color)
        // A blank url never reaches Coil, leaving only the placeholder.
        if (url.isNotBlank()) {
            AsyncImage(
                model = url,
                contentDescription = contentDescription,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
                onSuccess = { loaded = true },
            )
        }
    }
}

/** A count of one section on Home; the whole card opens that section. */
@Composable
fun CountCard(label: String, count: Int, color: Color, onClick: () -> Unit) {
    // The whole Surface takes the click, and widthIn keeps a short label from making a narrow
    // card.
    Surface(onClick = onClick, shape = RoundedCornerShape(18.dp), color = ClearNavyRaised) {
        Column(Modifier.widthIn(min = 120.dp).padding(horizontal = 18.dp, vertical = 14.dp)) {
            Text(count.toString(), color = color, style = MaterialTheme.typography.headlineMedium)
            Text(label, color = Color.White)
        }
    }
}

/** One library item: its image, name and group. */
@Composable
fun ItemCard(item: IptvItem, onOpen: () -> Unit) {
    Surface(onClick = onOpen, shape = RoundedCornerShape(16.dp), color = ClearNavyRaised) {
        Column {
            // The placeholder follows the item's kind, and the 16:9 frame keeps cards in a grid
            // row at equal heights.
            NetworkImage(item.logoUrl, null, item.kind, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
            // Name and group get one line each, cut short with an ellipsis.
            Text(item.name, Modifier.padding(start = 10.dp, top = 8.dp, end = 10.dp), maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(
                item.group,
                Modifier.padding(start = 10.dp, end = 10.dp, bottom = 10.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** One episode of a series; progress, when known, is the watched fraction from 0 to 1. */
@Composable
fun EpisodeCard(item: IptvItem, progress: Float?, onOpen: () -> Unit) {
    Surface(onClick = onOpen, shape = RoundedCornerShape(16.dp), color = ClearNavyRaised) {
        Column {
            // Always uses the series placeholder, whatever kind the episode item carries.
            NetworkImage(item.logoUrl, null, MediaKind.SERIES, Modifier.fillMaxWidth().aspectRatio(16f / 9f))
            if (progress != null) {
                // The bar appears only when progress is known; this Material 3 overload takes the
                // value as a lambda.
                LinearProgressIndicator(progress = { progress }, modifier = Modifier.fillMaxWidth(), color = ClearCyan)
            }
            // Episode titles may wrap to two lines, one more than item names.
            Text(item.name, Modifier.padding(10.dp), maxLines = 2, overflow = TextOverflow.Ellipsis)
        }
    }
}

@Composable
fun BackIcon() {
    // The auto-mirrored arrow flips in right-to-left layouts.
    Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Back", tint = Color.White)
}

@Composable
fun PipIcon() {
    Icon(Icons.Rounded.PictureInPictureAlt, contentDescription = "Picture in picture", tint = Color.White)
}
