/*
 * Draws the library once a source is loaded: a scrollable tab row over AppSection, then the chosen
 * section's content, all read from ClearImageUiState and acting through ClearImageViewModel. Home
 * shows favourites and recently opened items. Guide lists channels with their current and next
 * programme, and Settings edits the EPG URL and the source. Every other section is a searchable
 * grid filtered by group. Each control calls a view-model method, and the result comes back as new
 * state on recomposition.
 */
package org.prirevia.clearimageiptv.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.ScrollableTabRow
import androidx.compose.material3.Tab
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import java.text.DateFormat
import java.util.Date
import org.prirevia.clearimageiptv.data.IptvItem
import org.prirevia.clearimageiptv.ui.theme.ClearNavy

/**
 * The library once a source is set: a tab for each AppSection, and that section's content.
 */
@Composable
fun MainLibraryScreen(state: ClearImageUiState, isTelevision: Boolean, viewModel: ClearImageViewModel) {
    // Televisions get wider margins here and wider grid cells further down.
    val padding = if (isTelevision) 30.dp else 16.dp
    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
        // The enum ordinal works as the tab index because the tabs are drawn from
        // AppSection.entries in the same order.
        ScrollableTabRow(
            selectedTabIndex = state.section.ordinal,
            containerColor = ClearNavy,
            contentColor = Color.White,
            edgePadding = padding,
        ) {
            // Labels come from enum names, e.g. HOME becomes Home.
            AppSection.entries.forEach { section ->
                Tab(
                    selected = state.section == section,
                    onClick = { viewModel.selectSection(section) },
                    text = { Text(section.name.lowercase().replaceFirstChar(Char::uppercase)) },
                )
            }
        }
        // The else branch sends every section not matched above to BrowseSection.
        when (state.section) {
            AppSection.HOME -> HomeSection(state, viewModel, padding)
            // Horizontal padding is 14 dp less than the margin: 2 dp on a phone, 16 dp on a
            // television.
            AppSection.GUIDE -> LazyColumn(contentPadding = PaddingValues(horizontal = padding - 14.dp)) {
                items(state.itemsFor(AppSection.GUIDE), key = { it.id }) { channel ->
                    val now = System.currentTimeMillis()
                    // now is read during composition, so progress only moves when the row
                    // recomposes.
                    val (current, next) = viewModel.programsFor(channel, now)
                    val end = current?.endMillis
                    // Progress is the elapsed share of the current programme, e.g. started 30
                    // minutes ago out of 60 gives 0.5; no current programme or no end time gives
                    // 0.
                    val progress = if (current == null || end == null) 0f else (now - current.startMillis).toFloat() / (end - current.startMillis)
                    // The whole row opens the channel.
                    Row(Modifier.clickable { viewModel.open(channel) }) {
                        ChannelGuideRow(channel, isTelevision, current, progress, next)
                    }
                }
            }
            AppSection.SETTINGS -> SettingsSection(state, viewModel, padding)
            else -> BrowseSection(state, state.section, viewModel, padding, if (isTelevision) 230.dp else 155.dp)
        }
    }
}

@Composable
private fun HomeSection(state: ClearImageUiState, viewModel: ClearImageViewModel, padding: Dp) {
    // Favorites keep library order while recent keeps recentIds order; ids missing from the
    // library are dropped from both.
    val favorites = state.items.filter { it.id in state.favorites }
    val recent = state.recentIds.mapNotNull { id -> state.items.firstOrNull { it.id == id } }
    LazyColumn(
        contentPadding = PaddingValues(padding),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        item { HomeRowContent(state, viewModel) }
        // A row and its title appear only when the row has items.
        listOf("Favorites" to favorites, "Recently opened" to recent).forEach { (title, row) ->
            if (row.isNotEmpty()) {
                item { Text(title, style = MaterialTheme.typography.titleLarge) }
                item {
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                        items(row, key = { it.id }) { item ->
                            Column(Modifier.width(180.dp)) { ItemCard(item) { viewModel.open(item) } }
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun BrowseSection(
    state: ClearImageUiState,
    section: AppSection,
    viewModel: ClearImageViewModel,
    padding: Dp,
    cellWidth: Dp,
) {
    val items = state.itemsFor(section)
    // Chips come from the section's items with search and group reset, so typing or picking a
    // group does not shrink the chip list; groups keep first-seen order after All.
    val groups = listOf("All") + state.copy(search = "", selectedGroup = "All").itemsFor(section).map(IptvItem::group).distinct()
    Column {
        OutlinedTextField(
            value = state.search,
            onValueChange = viewModel::setSearch,
            label = { Text("Search") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth().padding(horizontal = padding, vertical = 8.dp),
        )
        LazyRow(
            contentPadding = PaddingValues(horizontal = padding),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            items(groups) { group ->
                FilterChip(
                    selected = state.selectedGroup == group,
                    onClick = { viewModel.selectGroup(group) },
                    label = { Text(group) },
                )
            }
        }
        // The message shows above an empty grid rather than replacing it.
        if (items.isEmpty()) {
            Text("Nothing here yet", Modifier.padding(padding), color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        LazyVerticalGrid(
            columns = GridCells.Adaptive(cellWidth),
            contentPadding = PaddingValues(padding),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Cells are addressed by index into items, and the click reads the same index, so it
            // opens the item that was drawn.
            items(
                count = items.size,
                key = ItemKeyLookup({ it.id }, items),
                contentType = ItemContentTypeLookup(NullContentType, items),
            ) { index -> ItemCard(items[index]) { viewModel.open(items[index]) } }
        }
    }
}

@Composable
private fun SettingsSection(state: ClearImageUiState, viewModel: ClearImageViewModel, padding: Dp) {
    // Without a profile, nothing is drawn.
    val profile = state.profile ?: return
    // The typed text stays local until Save, and resets whenever the saved profile.epgUrl changes.
    var epgUrl by remember(profile.epgUrl) { mutableStateOf(profile.epgUrl) }
    Column(Modifier.padding(padding), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text(profile.name, style = MaterialTheme.typography.headlineMedium)
        // A lastUpdatedMillis of 0 shows Not loaded yet; any other value shows as a medium date
        // with a short time in the device locale.
        Text(
            if (state.lastUpdatedMillis == 0L) "Not loaded yet"
            else "Last updated ${DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(state.lastUpdatedMillis))}",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = epgUrl,
            onValueChange = { epgUrl = it },
            label = { Text("EPG URL") },
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Only Save passes the edited URL on; Refresh and Forget source ignore unsaved text.
            Button(onClick = { viewModel.updateEpgUrl(epgUrl) }) { Text("Save EPG URL") }
            Button(onClick = viewModel::refresh) { Text("Refresh") }
            OutlinedButton(onClick = viewModel::forgetSource) { Text("Forget source") }
        }
    }
}
