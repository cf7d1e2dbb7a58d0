/*
 * Runs IptvRepository under Robolectric against a local provider stub process. It covers M3U by
 * URL and by file, an Xtream login with its lists and series episodes, the messages of failures
 * that stop a load, and a guide that fails. Each test builds a profile, calls load through
 * runBlocking and checks the items, guide and warnings returned. The stub serves the files under
 * stubs/provider-data, and one test starts a second stub on a temporary folder.
 */
package org.prirevia.clearimageiptv.data

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.nio.file.Files
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.prirevia.clearimageiptv.ProviderStub
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class IptvRepositoryTest {
    private val repository = IptvRepository(ApplicationProvider.getApplicationContext<Context>())
    /**
     * ProviderStub.start reuses the running stub for the same folder, so every test instance gets
     * the same base URL.
     */
    private val server = ProviderStub.start()
    /**
     * The trailing slash on serverUrl exercises the trimming in the repository's server address.
     */
    private val xtream = SourceProfile(name = "Server", type = SourceType.XTREAM, serverUrl = "$server/", username = "viewer", password = "secret")

    @Test
    fun loadsAPlaylistUrlWithTheGuideFromItsHeader() = runBlocking {
        val result = repository.load(SourceProfile(name = "Stub", type = SourceType.M3U_URL, playlistUrl = "$server/playlist.m3u"))

        // Items keep playlist order, which the index-based checks below depend on.
        assertEquals(listOf("Stub News", "Stub Sport", "Stub Movie", "Stub Show S01E01", "Stub FM"), result.items.map { it.name })
        assertEquals("$server/live/news.m3u8", result.items[0].url)
        assertEquals("StubPlayer/1.0", result.items[1].userAgent)
        assertEquals(listOf("news.stub", "sport.stub"), result.epg.channels.map { it.id })
        assertEquals(3, result.epg.programs.size)
        // An empty warning list shows that the guide named in the header loaded without problems.
        assertEquals(emptyList<String>(), result.warnings)
    }

    @Test
    fun loadsAPlaylistFileAndAGzippedGuide() = runBlocking {
        val folder = Files.createTempDirectory("guide").toFile()
        // The guide is stored gzipped and served as-is, so the load depends on gzip being detected
        // by its magic bytes.
        GZIPOutputStream(File(folder, "guide.xml.gz").outputStream()).use { it.write(File("stubs/provider-data/guide.xml").readBytes()) }
        // A second stub serves this folder, so the file's header can point at the gzipped guide.
        val guideServer = ProviderStub.start(folder)
        val playlist = File(folder, "local.m3u").apply {
            writeText("#EXTM3U url-tvg=\"$guideServer/guide.xml.gz\"\n#EXTINF:-1 tvg-id=\"news.stub\",Local News\nhttps://tv.example/local.ts\nrelative.ts\n")
        }

        val result = repository.load(SourceProfile(name = "File", type = SourceType.M3U_FILE, localUri = Uri.fromFile(playlist).toString()))

        assertEquals(listOf("Local News"), result.items.map { it.name })
        assertEquals(3, result.epg.programs.size)
        assertEquals(listOf("Line 4 has a malformed, relative-without-base, or unsupported URL"), result.warnings)
    }

    @Test
    fun loadsAnXtreamServerAndTheEpisodesOfASeries() = runBlocking {
        val result = repository.load(xtream)

        // Destructuring expects live, radio, movie and series first, in that order, from the stub.
        val (news, radio, movie, show) = result.items
        // Full equality pins every field of a live item, including catch-up from a three-day
        // archive.
        assertEquals(IptvItem(
            id = "live-101", name = "Stub News", url = "$server/live/viewer/secret/101.ts", group = "News", kind = MediaKind.LIVE,
            epgId = "news.stub", channelNumber = "1", extension = "ts", catchup = CatchupInfo("xc", "", 3),
        ), news)
        assertEquals(MediaKind.RADIO, radio.kind)
        assertEquals(null, radio.catchup)
        assertEquals("$server/movie/viewer/secret/201.mkv", movie.url)
        assertEquals("Drama", movie.group)
        assertEquals(MediaKind.MOVIE, movie.kind)
        assertEquals("", show.url)
        assertEquals("301", show.seriesId)
        assertEquals(MediaKind.SERIES, show.kind)
        assertEquals(listOf("news.stub", "sport.stub"), result.epg.channels.map { it.id })

        val episodes = repository.loadSeriesEpisodes(xtream, show)
        assertEquals(listOf("Pilot", "Second Take", "Return"), episodes.map { it.name })
        assertEquals(listOf("Season 1", "Season 1", "Season 2"), episodes.map { it.group })
        assertEquals("$server/series/viewer/secret/3021.mp4", episodes[2].url)
        assertTrue(episodes.all { it.kind == MediaKind.SERIES })
        // The same series under an M3U profile type gives no episodes and sends no request.
        assertEquals(emptyList<IptvItem>(), repository.loadSeriesEpisodes(xtream.copy(type = SourceType.M3U_URL), show))
    }

    @Test
    fun failuresThatStopALoadAreIptvExceptions() = runBlocking {
        // Returns the IptvException message; a successful load fails the test, and any other
        // exception escapes and fails it too.
        suspend fun failure(profile: SourceProfile): String = try {
            repository.load(profile)
            fail("loaded $profile")
            ""
        } catch (error: IptvException) {
            error.message.orEmpty()
        }

        assertEquals("127.0.0.1 answered HTTP 404", failure(SourceProfile(name = "x", type = SourceType.M3U_URL, playlistUrl = "$server/none.m3u")))
        assertEquals("The server refused the username or password", failure(xtream.copy(password = "wrong")))
        assertEquals("The playlist file could not be read", failure(SourceProfile(name = "x", type = SourceType.M3U_FILE, localUri = "file:///no/such.m3u")))
        assertEquals("Not a usable web address: ftp://files.example/a.m3u", failure(SourceProfile(name = "x", type = SourceType.M3U_URL, playlistUrl = "ftp://files.example/a.m3u")))
        // Port 1 on the loopback address is expected to refuse the connection; only the prefix is
        // checked because the cause text varies.
        assertTrue(failure(SourceProfile(name = "x", type = SourceType.M3U_URL, playlistUrl = "http://127.0.0.1:1/a.m3u")).startsWith("Could not reach 127.0.0.1"))
    }

    @Test
    fun aGuideThatFailsIsOnlyAWarning() = runBlocking {
        // A profile EPG URL replaces the server's guide, so only the missing guide is tried.
        val result = repository.load(xtream.copy(epgUrl = "$server/missing.xml"))

        // All four items still load even though the guide failed.
        assertEquals(4, result.items.size)
        assertEquals(listOf("The guide could not be loaded: 127.0.0.1 answered HTTP 404"), result.warnings)
    }
}
