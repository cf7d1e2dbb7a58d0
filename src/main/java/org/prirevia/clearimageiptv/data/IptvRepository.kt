/*
 * Turns a saved source profile into the library. The source is an M3U playlist fetched over
 * HTTP(S) or read through the content resolver, or an Xtream server queried through its
 * player_api.php JSON actions, merged with every XMLTV guide that applies. load picks the path by
 * SourceType, and each path ends in withGuide, which parses guides one by one and turns a failed
 * guide into a warning. All network reads go through open, which rejects non-web addresses, maps
 * error statuses and connection problems to IptvException, and unwraps gzip by its magic bytes;
 * readJson, list and objects build on it. Series episodes are fetched separately, on demand, by
 * loadSeriesEpisodes.
 */
package org.prirevia.clearimageiptv.data

import android.content.ContentResolver
import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.StandardCharsets
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.json.JSONTokener

// =============================================================================
//  SOURCE LOADING
// =============================================================================

/**
 * Loads a source profile into library items and its guide. Every failure that should stop the
 * load is thrown as IptvException with a message the banner can show; a guide that fails only
 * adds a warning.
 */
class IptvRepository(context: Context) {
    private val resolver: ContentResolver = context.applicationContext.contentResolver

    /**
     * Runs on Dispatchers.IO because every branch blocks on network or file reads; an
     * IptvException from any branch reaches the caller unchanged.
     */
    suspend fun load(profile: SourceProfile): LibraryLoadResult = withContext(Dispatchers.IO) {
        when (profile.type) {
            SourceType.M3U_URL -> {
                // use closes the stream once M3uParser has read it; the playlist URL is passed as
                // the base, while a file gets null, so a relative line in a local file becomes a
                // warning instead of an item (see the file test).
                val playlist = open(profile.playlistUrl).use {
                    M3uParser.parse(it, profile.playlistUrl, profile.name)
                }
                withGuide(playlist.items, playlist.warnings, guideUrls(profile, playlist.epgUrls))
            }

            SourceType.M3U_FILE -> {
                val playlist = openFile(profile.localUri).use { M3uParser.parse(it, null, profile.name) }
                withGuide(playlist.items, playlist.warnings, guideUrls(profile, playlist.epgUrls))
            }

            SourceType.XTREAM -> loadXtream(profile)
        }
    }

    /**
     * Only an Xtream series has episodes to load; other sources give an empty list.
     */
    suspend fun loadSeriesEpisodes(profile: SourceProfile, series: IptvItem): List<IptvItem> =
        withContext(Dispatchers.IO) {
            // An M3U source has no get_series_info action and a series without seriesId has
            // nothing to ask for, so both end early without any request.
            if (profile.type != SourceType.XTREAM || series.seriesId.isBlank()) return@withContext emptyList()
            val info = readJson(playerApi(profile, "get_series_info", "&series_id=${encode(series.seriesId)}"))
            // episodes is an object keyed by season, each value an array of episode objects; a
            // missing or non-object answer gives an empty list rather than an error.
            val seasons = (info as? JSONObject)?.optJSONObject("episodes") ?: return@withContext emptyList()
            seasons.keys().asSequence().flatMap { key ->
                seasons.optJSONArray(key).objects().map { episode ->
                    val id = episode.optString("id")
                    // An episode without container_extension is requested as mp4; the same
                    // extension goes into both the URL and the item so they agree.
                    val extension = episode.optString("container_extension").ifBlank { "mp4" }
                    // The group comes from the episode's season field, or the season key when that
                    // is blank, e.g. season 2 gives Season 2. A blank title becomes Episode plus
                    // episode_num, and a missing image falls back to the series logo.
                    IptvItem(
                        id = "episode-$id",
                        name = episode.optString("title").ifBlank { "Episode ${episode.optString("episode_num")}" },
                        url = streamUrl(profile, "series", id, extension),
                        logoUrl = episode.optJSONObject("info")?.optString("movie_image").orEmpty().ifBlank { series.logoUrl },
                        group = "Season ${episode.optString("season").ifBlank { key }}",
                        kind = MediaKind.SERIES,
                        seriesId = series.seriesId,
                        extension = extension
                    )
                }
            }.toList()
        }

    private fun loadXtream(profile: SourceProfile): LibraryLoadResult {
        // The first call carries no action: it is the login, whose user_info.auth must be 1 before
        // any list is fetched.
        val login = readJson(playerApi(profile, null)) as? JSONObject
        val user = login?.optJSONObject("user_info")
        // A missing body, a non-object answer and an auth other than 1 all give the same refused
        // message, which the wrong-password test expects.
        if (user == null || user.optInt("auth", 0) != 1) {
            throw IptvException("The server refused the username or password")
        }
        // Each list call makes two requests, categories then streams, so together with the login
        // an Xtream load makes seven player_api requests before any guide.
        val live = list(profile, "get_live_categories", "get_live_streams").map { (stream, group) ->
            val id = stream.optString("stream_id")
            // Catch-up is kept only when tv_archive is 1 and the duration is above 0; e.g.
            // tv_archive 1 with duration 3 gives CatchupInfo("xc", "", 3), while duration 0 gives
            // null.
            val days = stream.optInt("tv_archive_duration", 0)
            // A stream_type of radio_streams marks a radio station and every other live entry is
            // LIVE; live URLs always use the ts extension.
            IptvItem(
                id = "live-$id",
                name = stream.optString("name"),
                url = streamUrl(profile, "live", id, "ts"),
                logoUrl = stream.optString("stream_icon"),
                group = group,
                kind = if (stream.optString("stream_type") == "radio_streams") MediaKind.RADIO else MediaKind.LIVE,
                epgId = stream.optString("epg_channel_id"),
                channelNumber = stream.optString("num"),
                extension = "ts",
                catchup = if (stream.optInt("tv_archive", 0) == 1 && days > 0) CatchupInfo("xc", "", days) else null
            )
        }
        // Movies put their own container_extension into the URL, falling back to mp4 when it is
        // blank.
        val movies = list(profile, "get_vod_categories", "get_vod_streams").map { (stream, group) ->
            val id = stream.optString("stream_id")
            val extension = stream.optString("container_extension").ifBlank { "mp4" }
            IptvItem(
                id = "movie-$id",
                name = stream.optString("name"),
                url = streamUrl(profile, "movie", id, extension),
                logoUrl = stream.optString("stream_icon"),
                group = group,
                kind = MediaKind.MOVIE,
                extension = extension
            )
        }
        // Series get an empty url because they are not played directly; their episodes are fetched
        // later by loadSeriesEpisodes through seriesId.
        val series = list(profile, "get_series_categories", "get_series").map { (show, group) ->
            val id = show.optString("series_id")
            IptvItem(
                id = "series-$id",
                name = show.optString("name"),
                url = "",
                logoUrl = show.optString("cover"),
                group = group,
                kind = MediaKind.SERIES,
                seriesId = id
            )
        }
        // The server's own XMLTV endpoint is the guide unless the profile names an EPG URL, which
        // guideUrls then uses instead.
        val serverGuide = "${server(profile)}/xmltv.php?username=${encode(profile.username)}&password=${encode(profile.password)}"
        // Live, movies and series are joined in that order, which the Xtream test relies on when
        // it destructures the first four items.
        return withGuide(live + movies + series, emptyList(), guideUrls(profile, listOf(serverGuide)))
    }

    /**
     * One Xtream list with each entry's category name, "Uncategorized" where the server has none.
     */
    private fun list(profile: SourceProfile, categoriesAction: String, streamsAction: String): List<Pair<JSONObject, String>> {
        // Categories map id to name; a non-array answer reads as empty, so every stream then falls
        // into Uncategorized.
        val categories = (readJson(playerApi(profile, categoriesAction)) as? JSONArray).objects()
            .associate { it.optString("category_id") to it.optString("category_name") }
        // An unknown category_id or a blank category name also gives Uncategorized.
        return (readJson(playerApi(profile, streamsAction)) as? JSONArray).objects()
            .map { it to categories[it.optString("category_id")].orEmpty().ifBlank { "Uncategorized" } }
            .toList()
    }

    /**
     * A profile EPG URL replaces the playlist's or server's guides rather than joining them.
     */
    private fun guideUrls(profile: SourceProfile, playlistEpgUrls: List<String>): List<String> =
        if (profile.epgUrl.isNotBlank()) listOf(profile.epgUrl) else playlistEpgUrls

    /**
     * Guides are read in turn and their channels and programs appended, so a channel present in
     * two guides appears twice; the guide test shows that an HTTP error from open also ends up
     * here as a warning.
     */
    private fun withGuide(items: List<IptvItem>, playlistWarnings: List<String>, guideUrls: List<String>): LibraryLoadResult {
        val warnings = playlistWarnings.toMutableList()
        val channels = mutableListOf<EpgChannel>()
        val programs = mutableListOf<EpgProgram>()
        for (url in guideUrls) {
            try {
                val guide = open(url).use { XmlTvParser.parse(it) }
                channels += guide.channels
                programs += guide.programs
                warnings += guide.warnings
            } catch (error: IOException) {
                warnings += "The guide could not be loaded: ${error.message}"
            }
        }
        return LibraryLoadResult(items, EpgData(channels, programs), warnings)
    }

    /**
     * Whitespace and trailing slashes are dropped, so a server entered with a final slash does not
     * produce a double slash before player_api.php; the tests use such a slash.
     */
    private fun server(profile: SourceProfile): String = profile.serverUrl.trim().trimEnd('/')

    /**
     * Username and password are URL-encoded into the query; action is left out for the login call,
     * and extra appends further parameters such as series_id.
     */
    private fun playerApi(profile: SourceProfile, action: String?, extra: String = ""): String =
        "${server(profile)}/player_api.php?username=${encode(profile.username)}&password=${encode(profile.password)}" +
            (action?.let { "&action=$it" } ?: "") + extra

    /**
     * Stream URLs take the form server/path/user/password/id.extension; in the tests, live id 101
     * for user viewer ends in live/viewer/secret/101.ts.
     */
    private fun streamUrl(profile: SourceProfile, path: String, id: String, extension: String): String =
        "${server(profile)}/$path/${encode(profile.username)}/${encode(profile.password)}/$id.$extension"

    /**
     * URLEncoder uses form encoding, so a space becomes + and a slash becomes %2F.
     */
    private fun encode(value: String): String = URLEncoder.encode(value, StandardCharsets.UTF_8.name())

    private fun readJson(url: String): Any? {
        // The whole body is read into memory as UTF-8 before it is parsed.
        val text = open(url).use { it.readBytes().toString(StandardCharsets.UTF_8) }
        return try {
            // nextValue returns the first JSON value, object or array; callers cast it and treat a
            // wrong type as absent.
            JSONTokener(text).nextValue()
        } catch (error: JSONException) {
            throw IptvException("The server sent an unreadable answer")
        }
    }

    /**
     * Skips entries that are not objects and treats a null array as empty, so callers never check
     * for either case.
     */
    private fun JSONArray?.objects(): Sequence<JSONObject> =
        if (this == null) emptySequence() else (0 until length()).asSequence().mapNotNull { optJSONObject(it) }

    /**
     * Any failure to open, including a null stream from the resolver, becomes the single
     * unreadable-file message; gzipped files are unwrapped here too.
     */
    private fun openFile(localUri: String): InputStream =
        try {
            resolver.openInputStream(Uri.parse(localUri))?.let(::unzipIfNeeded)
        } catch (error: Exception) {
            null
        } ?: throw IptvException("The playlist file could not be read")

    /**
     * Opens an HTTP(S) address; an error status, or no connection, is an IptvException.
     */
    private fun open(address: String): InputStream {
        // Only http and https are accepted; a malformed address or another scheme, such as ftp in
        // the tests, is rejected before any connection is made.
        val url = runCatching { URL(address.trim()) }.getOrNull()
            ?.takeIf { it.protocol == "http" || it.protocol == "https" }
            ?: throw IptvException("Not a usable web address: $address")
        val connection = url.openConnection() as HttpURLConnection
        // Time-outs are in milliseconds; a time-out surfaces as an IOException and so as Could not
        // reach.
        connection.connectTimeout = 15_000
        connection.readTimeout = 35_000
        connection.setRequestProperty("User-Agent", "ClearImageIPTV/1.0 (Android)")
        try {
            // Reading responseCode sends the request, so a connection failure is thrown here and
            // rewritten by the IOException branch.
            val status = connection.responseCode
            if (status !in 200..299) {
                connection.disconnect()
                throw IptvException("${url.host} answered HTTP $status")
            }
            return unzipIfNeeded(connection.inputStream)
        } catch (error: IptvException) {
            throw error
        } catch (error: IOException) {
            throw IptvException("Could not reach ${url.host}: ${error.message}")
        }
    }

    /**
     * Guides are often served as .gz files without a Content-Encoding, so the gzip magic decides.
     */
    private fun unzipIfNeeded(input: InputStream): InputStream {
        val buffered = BufferedInputStream(input)
        // mark(2) lets reset rewind over the two peeked bytes, so the stream handed back starts at
        // its first byte either way.
        buffered.mark(2)
        // The second byte is read only when the first matches; an empty stream reads -1 and counts
        // as not gzip.
        val gzip = buffered.read() == 0x1f && buffered.read() == 0x8b
        buffered.reset()
        return if (gzip) GZIPInputStream(buffered) else buffered
    }
}
