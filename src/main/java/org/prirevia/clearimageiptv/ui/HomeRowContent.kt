/*
 * Shows a horizontal row of five count cards on the home screen, with counts taken from the
 * current UI state. Each card gets a trailing lambda that calls viewModel.selectSection with its
 * matching section. Live, Movies, Shows and Radio count state.items by media kind, while Guide
 * counts EPG programs.
 */
package org.prirevia.clearimageiptv.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import org.prirevia.clearimageiptv.data.MediaKind
import org.prirevia.clearimageiptv.ui.theme.ClearCoral
import org.prirevia.clearimageiptv.ui.theme.ClearCyan

// Home screen row of count cards; each card opens its section.
@Composable
internal fun LazyItemScope.HomeRowContent(
    state: ClearImageUiState,
    viewModel: ClearImageViewModel,
) {
    LazyRow(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        // Each count scans all of items, so these four cards make four full passes on every
        // recomposition.
        item { CountCard("Live", state.items.count { it.kind == MediaKind.LIVE }, ClearCyan) { viewModel.selectSection(AppSection.LIVE) } }
        item { CountCard("Movies", state.items.count { it.kind == MediaKind.MOVIE }, ClearCoral) { viewModel.selectSection(AppSection.MOVIES) } }
        item { CountCard("Shows", state.items.count { it.kind == MediaKind.SERIES }, Color(0xFFB9A7FF)) { viewModel.selectSection(AppSection.SHOWS) } }
        item { CountCard("Radio", state.items.count { it.kind == MediaKind.RADIO }, Color(0xFFFFD166)) { viewModel.selectSection(AppSection.RADIO) } }
        // This counts programs, not items, so it can be nonzero while the item list is empty.
        item { CountCard("Guide", state.epg.programs.size, Color(0xFF9BE39B)) { viewModel.selectSection(AppSection.GUIDE) } }
    }
}
