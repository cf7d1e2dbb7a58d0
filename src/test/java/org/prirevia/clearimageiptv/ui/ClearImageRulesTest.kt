/*
 * Robolectric tests for rules behind the screens. itemsFor filters by section, search text and
 * group; programsFor gives the current and next programme for an item after a real load from
 * ProviderStub over HTTP; submitOnboarding validates a source before connecting it. The load test
 * drives the view model through saveAndLoad and polls its state while draining the main looper, so
 * results posted from background work get applied.
 */
package org.prirevia.clearimageiptv.ui

import android.app.Application
import android.os.Looper
import androidx.compose.runtime.mutableStateOf
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.prirevia.clearimageiptv.ProviderStub
import org.prirevia.clearimageiptv.data.IptvItem
import org.prirevia.clearimageiptv.data.MediaKind
import org.prirevia.clearimageiptv.data.SourceProfile
import org.prirevia.clearimageiptv.data.SourceType
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ClearImageRulesTest {
    @Test
    fun itemsForFiltersByKindSearchAndGroup() {
        // The item URL is built from the id, and every other field keeps the IptvItem defaults.
        fun item(id: String, name: String, group: String, kind: MediaKind) = IptvItem(id, name, "https://tv.example/$id", group = group, kind = kind)
        val state = ClearImageUiState(
            items = listOf(
                item("1", "BBC News", "UK", MediaKind.LIVE),
                item("2", "Sky Sports", "Sport", MediaKind.LIVE),
                item("3", "Film", "UK", MediaKind.MOVIE),
                item("4", "Jazz FM", "Music", MediaKind.RADIO),
            ),
        )
        fun ids(state: ClearImageUiState, section: AppSection) = state.itemsFor(section).map { it.id }

        // LIVE and GUIDE both list the live channels, and HOME lists every kind. SHOWS is empty
        // because no item is a series.
        assertEquals(listOf("1", "2"), ids(state, AppSection.LIVE))
        assertEquals(listOf("1", "2"), ids(state, AppSection.GUIDE))
        assertEquals(listOf("3"), ids(state, AppSection.MOVIES))
        assertEquals(listOf("4"), ids(state, AppSection.RADIO))
        assertEquals(emptyList<String>(), ids(state, AppSection.SHOWS))
        assertEquals(listOf("1", "2", "3", "4"), ids(state, AppSection.HOME))
        // The search is case-insensitive and also matches the group, so uk finds BBC News through
        // its UK group. Film is in UK too, but the LIVE section leaves it out.
        assertEquals(listOf("1"), ids(state.copy(search = "uk"), AppSection.LIVE))
        // SETTINGS applies no kind filter, so only the search decides.
        assertEquals(listOf("2"), ids(state.copy(search = "SKY"), AppSection.SETTINGS))
        // The selected group is matched exactly against the item group.
        assertEquals(listOf("1", "3"), ids(state.copy(selectedGroup = "UK"), AppSection.HOME))
        // Search and group filters must both match, and no item named sky is in UK.
        assertEquals(emptyList<String>(), ids(state.copy(search = "sky", selectedGroup = "UK"), AppSection.HOME))
    }

    @Test
    fun programsForGivesTheCurrentAndNextProgramme() {
        // ProviderStub serves this temporary folder over HTTP, so the playlist and its relative
        // guide.xml resolve against the stub's URL.
        val folder = Files.createTempDirectory("rules").toFile()
        // Only Channel A has a tvg-id. Bee One HD has to be matched to the guide by name, and
        // Nobody matches nothing.
        File(folder, "playlist.m3u").writeText(
            "#EXTM3U x-tvg-url=\"guide.xml\"\n#EXTINF:-1 tvg-id=\"a\",Channel A\na.ts\n#EXTINF:-1,Bee One HD\nb.ts\n#EXTINF:-1,Nobody\nc.ts\n",
        )
        // The bee programmes come latest first and have no stop times. The assertions show they
        // are sorted by start and that each ends where the next begins.
        File(folder, "guide.xml").writeText(
            """
            <tv><channel id="bee"><display-name>BEE-one hd</display-name></channel>
            <programme channel="a" start="20240101100000" stop="20240101110000"><title>A1</title></programme>
            <programme channel="a" start="20240101110000" stop="20240101120000"><title>A2</title></programme>
            <programme channel="bee" start="20240101130000"><title>B2</title></programme>
            <programme channel="bee" start="20240101100000"><title>B1</title></programme></tv>
            """.trimIndent(),
        )
        val viewModel = ClearImageViewModel(ApplicationProvider.getApplicationContext<Application>())
        viewModel.saveAndLoad(SourceProfile(name = "Rules", type = SourceType.M3U_URL, playlistUrl = "${ProviderStub.start(folder)}/playlist.m3u"))
        // Loading runs in the background. The loop waits up to 20 seconds and idles the main
        // looper so posted state changes are applied.
        val deadline = System.currentTimeMillis() + 20_000
        while (viewModel.state.isLoading && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        val (a, bee, nobody) = viewModel.state.items
        // programsFor gives a pair of current and next programme, turned here into a two-element
        // list of titles.
        fun titles(item: IptvItem, now: Long) = viewModel.programsFor(item, now).toList().map { it?.title }
        // Ten hours after midnight UTC, the same day as the guide, which is when A1 starts.
        val ten = 1_704_103_200_000

        // One millisecond before A1 there is no current programme, and A1 is next.
        assertEquals(listOf(null, "A1"), titles(a, ten - 1))
        assertEquals(listOf("A1", "A2"), titles(a, ten))
        // At 11:00, A1's stop equals A2's start. A2 is current, so a start counts as inside the
        // programme and a stop does not.
        assertEquals(listOf("A2", null), titles(a, ten + 3_600_000))
        assertEquals(listOf(null, null), titles(a, ten + 7_200_000))
        // B1 has no stop, so at 12:00 it is still current until B2 begins at 13:00. This also
        // shows the hyphenated, lower-case display name matched Bee One HD.
        assertEquals(listOf("B1", "B2"), titles(bee, ten + 7_200_000))
        // B2 is the last bee programme, and with no stop it stays current with nothing after it.
        assertEquals(listOf("B2", null), titles(bee, ten + 10_800_000))
        assertEquals(listOf(null, null), titles(nobody, ten))
    }

    @Test
    fun submitOnboardingChecksFieldsAndHoldsCleartextSources() {
        val connected = mutableListOf<SourceProfile>()
        // Each call gets fresh states. The validation message starts non-empty so a pass can be
        // seen clearing it to an empty string.
        fun submit(profile: SourceProfile): Pair<String, SourceProfile?> {
            val validation = mutableStateOf("old message")
            val pending = mutableStateOf<SourceProfile?>(null)
            submitOnboarding({ connected += it }, validation, pending, profile)
            return validation.value to pending.value
        }
        val playlist = SourceProfile(name = "P", type = SourceType.M3U_URL, playlistUrl = "https://lists.example/a.m3u")
        // A password of one space passes the check, while a playlist URL of one space is refused
        // as empty.
        val server = SourceProfile(name = "S", type = SourceType.XTREAM, serverUrl = "https://tv.example", username = "u", password = " ")

        assertEquals("" to null, submit(playlist))
        assertEquals("" to null, submit(server))
        assertEquals(listOf(playlist, server), connected)
        // An http EPG URL makes the profile cleartext. It is held as pending for confirmation and
        // not connected.
        val cleartext = playlist.copy(epgUrl = "http://epg.example/g.xml")
        assertEquals("" to cleartext, submit(cleartext))
        assertEquals("Enter the playlist URL." to null, submit(playlist.copy(playlistUrl = " ")))
        assertEquals("The playlist URL must start with http:// or https://." to null, submit(playlist.copy(playlistUrl = "ftp://a/b.m3u")))
        // A file-type source with no chosen file is refused.
        assertEquals("Choose a playlist file." to null, submit(playlist.copy(type = SourceType.M3U_FILE)))
        assertEquals("Enter the server URL." to null, submit(server.copy(serverUrl = "")))
        assertEquals("Enter the username." to null, submit(server.copy(username = "")))
        assertEquals("Enter the password." to null, submit(server.copy(password = "")))
        // The EPG URL scheme is checked for Xtream sources too.
        assertEquals("The EPG URL must start with http:// or https://." to null, submit(server.copy(epgUrl = "guide.xml")))
        // Only the first two valid https profiles reached the connect callback; refused and
        // pending profiles did not.
        assertEquals(2, connected.size)
        assertNull(connected.find { it.usesCleartext })
    }
}
