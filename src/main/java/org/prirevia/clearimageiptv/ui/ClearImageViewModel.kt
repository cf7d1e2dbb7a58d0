/*
 * Holds the app's single UI state for an IPTV library and changes it in response to screen
 * actions. A profile restored from the vault is loaded at once. refresh runs the repository load
 * in viewModelScope and swaps items, EPG and warnings into the state. Series episodes load in a
 * separate coroutine. Favorites and recent ids are written through the preferences store and
 * mirrored into the state. Every change replaces the whole state with a copy, so Compose observers
 * see each update.
 */
package org.prirevia.clearimageiptv.ui

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import org.prirevia.clearimageiptv.data.CredentialVault
import org.prirevia.clearimageiptv.data.EpgProgram
import org.prirevia.clearimageiptv.data.IptvItem
import org.prirevia.clearimageiptv.data.IptvRepository
import org.prirevia.clearimageiptv.data.LibraryPreferences
import org.prirevia.clearimageiptv.data.MediaKind
import org.prirevia.clearimageiptv.data.SourceProfile

class ClearImageViewModel(application: Application) : AndroidViewModel(application) {
    private val vault = CredentialVault(application)
    private val preferences = LibraryPreferences(application)
    private val repository = IptvRepository(application)
    /**
     * Only the source load is tracked here, so a newer refresh or forgetSource can cancel it;
     * episode loads are not tracked.
     */
    private var loadJob: Job? = null

    var state by mutableStateOf(
        ClearImageUiState(
            profile = vault.load(),
            favorites = preferences.favorites(),
            recentIds = preferences.recent()
        )
    )
        /**
         * Screens change the state only through the methods below.
         */
        private set

    /**
     * Runs after state is built, so a profile restored from the vault starts loading on launch.
     */
    init { if (state.profile != null) refresh() }

    fun saveAndLoad(profile: SourceProfile) {
        // Saving before the load means the profile is kept even if the load then fails.
        vault.save(profile)
        state = state.copy(
            profile = profile,
            error = "",
            warnings = emptyList()
        )
        refresh()
    }

    fun refresh() {
        val profile = state.profile ?: return
        // Cancelling the previous job stops an older, slower load from overwriting the result of
        // this one.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            // Clears playing and seriesParent so no open player or series view points at items
            // about to be replaced.
            state = state.copy(
                playing = null,
                seriesParent = null,
                isLoading = true,
                busyMessage = "Loading ${profile.name}…",
                error = "",
                warnings = emptyList()
            )
            runCatching { repository.load(profile) }
                .onSuccess {
                    // Duplicate warnings collapse in order, e.g. ["a", "b", "a"] becomes ["a",
                    // "b"]; the timestamp is set only on success.
                    state = state.copy(
                        items = it.items,
                        epg = it.epg,
                        isLoading = false,
                        busyMessage = "",
                        warnings = it.warnings.distinct(),
                        lastUpdatedMillis = System.currentTimeMillis()
                    )
                }
                .onFailure {
                    // A load cancelled by a newer refresh or forgetSource leaves the state to it.
                    ensureActive()
                    state = state.copy(
                        isLoading = false,
                        busyMessage = "",
                        error = it.message ?: "The source could not be loaded."
                    )
                }
        }
    }

    fun updateEpgUrl(epgUrl: String) {
        val profile = state.profile ?: return
        // Goes through saveAndLoad, so an EPG change is stored and triggers a full reload;
        // surrounding spaces are trimmed first.
        saveAndLoad(profile.copy(epgUrl = epgUrl.trim()))
    }

    fun selectSection(section: AppSection) {
        // Search and group filters are reset so those from one section do not carry into another.
        state = state.copy(
            section = section,
            search = "",
            selectedGroup = "All"
        )
    }

    fun setSearch(value: String) { state = state.copy(search = value) }
    fun selectGroup(group: String) { state = state.copy(selectedGroup = group) }

    fun toggleFavorite(item: IptvItem) {
        // The new flag is the inverse of current membership, so two calls restore the original;
        // the store's returned set becomes the state.
        val favorites = preferences.setFavorite(item.id, item.id !in state.favorites)
        state = state.copy(favorites = favorites)
    }

    fun open(item: IptvItem) {
        // A series with no URL of its own is not playable, so its episodes are fetched instead.
        if (item.kind == MediaKind.SERIES && item.url.isBlank()) {
            openSeries(item)
            return
        }
        // Recent ids change only for items actually opened for playing.
        val recent = preferences.markRecent(item.id)
        state = state.copy(recentIds = recent, playing = item, error = "")
    }
    fun openSeries(series: IptvItem) {
        val profile = state.profile ?: return
        // Not kept in loadJob, so refresh and forgetSource do not cancel an episode load.
        viewModelScope.launch {
            state = state.copy(
                seriesParent = series,
                seriesEpisodes = emptyList(),
                isLoading = true,
                busyMessage = "Loading episodes…",
                error = ""
            )
            runCatching { repository.loadSeriesEpisodes(profile, series) }
                .onSuccess {
                    // An empty but successful result still ends with an error message.
                    state = state.copy(
                        seriesEpisodes = it,
                        isLoading = false,
                        busyMessage = "",
                        error = if (it.isEmpty()) "No episodes were returned for this series." else ""
                    )
                }
                .onFailure {
                    state = state.copy(
                        isLoading = false,
                        busyMessage = "",
                        error = it.message ?: "Episodes could not be loaded."
                    )
                }
        }
    }
    fun closePlayer() { state = state.copy(playing = null) }
    fun closeSeries() { state = state.copy(seriesParent = null, seriesEpisodes = emptyList()) }
    fun clearMessage() { state = state.copy(error = "", warnings = emptyList()) }

    fun forgetSource() {
        // Cancelling first keeps a pending load from writing into the state after it is reset to
        // defaults.
        loadJob?.cancel()
        vault.clear()
        preferences.clear()
        state = ClearImageUiState()
    }

    /**
     * Returns the current and next program. Example: programs at 10:00 and 11:00 with no end time,
     * now 10:30, give 10:00 as current and 11:00 as next. Returns (null, null) when no channel id
     * is found.
     */
    fun programsFor(item: IptvItem, nowMillis: Long = System.currentTimeMillis()): Pair<EpgProgram?, EpgProgram?> {
        // Fall back to matching the channel by its normalized display name when no EPG id is set
        val id = item.epgId.takeIf { it.isNotBlank() }
            ?: state.epg.channels.firstOrNull { channel -> channel.displayNames.any { normalize(it) == normalize(item.name) } }?.id
            ?: return null to null
        val programs = state.epg.programs.filter { it.channelId == id }.sortedBy { it.startMillis }
        return programs.lastOrNull { it.startMillis <= nowMillis && (it.endMillis ?: Long.MAX_VALUE) > nowMillis } to
            programs.firstOrNull { it.startMillis > nowMillis }
    }

    /**
     * For example, "News 24 HD" becomes "news24hd"; letters outside a–z, such as accented ones,
     * are dropped.
     */
    private fun normalize(value: String): String = value.lowercase().replace(Regex("[^a-z0-9]+"), "")

    class Factory(private val application: Application) : ViewModelProvider.Factory {
        // Builds this view model for any requested class; the cast is unchecked.
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            @Suppress("UNCHECKED_CAST")
            return ClearImageViewModel(application) as T
        }
    }
}
