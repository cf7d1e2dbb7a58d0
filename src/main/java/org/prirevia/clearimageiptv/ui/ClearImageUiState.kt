/*
 * Holds one immutable snapshot of the screen state, defaulting to an unconfigured, idle app with
 * no items. itemsFor derives the visible list from this same snapshot's items, search text and
 * selected group.
 */
package org.prirevia.clearimageiptv.ui

import org.prirevia.clearimageiptv.data.EpgData
import org.prirevia.clearimageiptv.data.IptvItem
import org.prirevia.clearimageiptv.data.MediaKind
import org.prirevia.clearimageiptv.data.SourceProfile

data class ClearImageUiState(
    val profile: SourceProfile? = null,
    val items: List<IptvItem> = emptyList(),
    val epg: EpgData = EpgData(emptyList(), emptyList()),
    val favorites: Set<String> = emptySet(),
    val recentIds: List<String> = emptyList(),
    val section: AppSection = AppSection.HOME,
    val search: String = "",
    val selectedGroup: String = "All",
    val playing: IptvItem? = null,
    val seriesParent: IptvItem? = null,
    val seriesEpisodes: List<IptvItem> = emptyList(),
    val isLoading: Boolean = false,
    val busyMessage: String = "",
    val error: String = "",
    val warnings: List<String> = emptyList(),
    val lastUpdatedMillis: Long = 0,
    val progress: Map<String, Float> = emptyMap(),
) {
    /**
     * True once any profile is set; nothing else about it is checked.
     */
    val isConfigured: Boolean get() = profile != null

    fun itemsFor(section: AppSection): List<IptvItem> {
        // GUIDE shares LIVE items; HOME and SETTINGS map to null, which keeps every kind.
        val kind = when (section) {
            AppSection.LIVE, AppSection.GUIDE -> MediaKind.LIVE
            AppSection.MOVIES -> MediaKind.MOVIE
            AppSection.SHOWS -> MediaKind.SERIES
            AppSection.RADIO -> MediaKind.RADIO
            else -> null
        }
        // Filters run as kind, then search, then group; e.g. search "news" keeps an item whose
        // name or group contains "NEWS", and group "All" passes it through.
        return items.asSequence()
            .filter { kind == null || it.kind == kind }
            .filter { search.isBlank() || it.name.contains(search, ignoreCase = true) || it.group.contains(search, ignoreCase = true) }
            .filter { selectedGroup == "All" || it.group == selectedGroup }
            .toList()
    }
}
