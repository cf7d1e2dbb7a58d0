/*
 * Renders one guide row for a live channel: its logo, its name, the current programme's title with
 * a progress bar, and the next programme's start time and title, ending in a forward arrow. The
 * caller works out the current and next programmes and the progress fraction, and this composable
 * only displays them. The progress bar is left out when there is no current programme, and the
 * next-programme line is left out when there is no next programme.
 */
package org.prirevia.clearimageiptv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowForward
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import java.text.DateFormat
import java.util.Date

import org.prirevia.clearimageiptv.data.EpgProgram
import org.prirevia.clearimageiptv.data.IptvItem
import org.prirevia.clearimageiptv.data.MediaKind
import org.prirevia.clearimageiptv.ui.theme.ClearBlue
import org.prirevia.clearimageiptv.ui.theme.ClearCyan

/**
 * The isTelevision flag only changes the logo size, 84 dp instead of 60 dp, so the logo is easier
 * to see from a distance.
 */
@Composable
internal fun ChannelGuideRow(
    channel: IptvItem,
    isTelevision: Boolean,
    current: EpgProgram?,
    progress: Float,
    next: EpgProgram?,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(14.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        NetworkImage(
            url = channel.logoUrl,
            contentDescription = null,
            kind = MediaKind.LIVE,
            modifier = Modifier
                .size(if (isTelevision) 84.dp else 60.dp)
                .clip(RoundedCornerShape(12.dp)),
        )
        // The weight(1f) modifier gives the text column all the width left after the logo and the
        // arrow, so long titles are cut off with an ellipsis and the arrow is not pushed off the
        // row.
        Column(
            modifier = Modifier
                .padding(start = 14.dp)
                .weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(channel.name, maxLines = 1, style = MaterialTheme.typography.titleMedium)
            // With no current programme, a placeholder is shown in the muted variant colour; a
            // real title is drawn in white.
            Text(
                text = current?.title ?: "No programme information",
                modifier = Modifier.padding(top = 3.dp),
                color = if (current == null) {
                    MaterialTheme.colorScheme.onSurfaceVariant
                } else {
                    Color.White
                },
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
            if (current != null) {
                LinearProgressIndicator(
                    progress = remember<() -> Float>(progress) { { progress } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(top = 8.dp),
                    color = ClearCyan,
                    trackColor = ClearBlue,
                )
            }
            if (next != null) {
                // The time uses the default locale's short format, so under a US English locale a
                // start at 20:30 reads "Next 8:30 PM • News".
                Text(
                    text = "Next ${
                        DateFormat.getTimeInstance(DateFormat.SHORT)
                            .format(Date(next.startMillis))
                    } • ${next.title}",
                    modifier = Modifier.padding(top = 6.dp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }
        // The arrow has a null content description, so it is treated as decoration.
        Icon(
            imageVector = Icons.AutoMirrored.Rounded.ArrowForward,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
