/*
 * Turns M3U or M3U8 playlist text into IptvItem entries, plus the EPG guide URLs from the header
 * and a capped list of warnings. parse cleans up the lines, reads EPG URLs from the first #EXTM3U
 * line, and returns one live item when any #EXT-X- line marks the text as an HLS manifest.
 * Otherwise it walks the lines in order. #EXTINF opens a pending entry, and #EXTGRP, #EXTVLCOPT
 * and #KODIPROP lines set the group, user agent or referrer either on that entry or on buffered
 * values for the next one. Each non-blank line that does not start with '#' is a URL that closes
 * the entry through toItem, and resolveRemoteUrl checks every URL against the supported schemes.
 */
package org.prirevia.clearimageiptv.data

import java.io.InputStream
import java.io.InputStreamReader
import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale
import java.util.UUID

/**
 * The class has no fields, so all parse state lives in locals and one instance can be reused for
 * any number of calls.
 */
class M3uParser {
    fun parse(
        text: String,
        sourceUrl: String? = null,
        sourceName: String = "Playlist"
    ): PlaylistParseResult {
        val warnings = mutableListOf<String>()
        // This strips a leading byte-order mark and NUL characters. lineSequence already splits on
        // \n, \r\n and \r, and the trim removes only line-break characters, so spaces at the start
        // of a line stay in place for the startsWith checks below.
        val lines = text
            .removePrefix("\uFEFF")
            .replace("\u0000", "")
            .lineSequence()
            .map { it.trim { character -> character == '\r' || character == '\n' } }
            .toList()

        // EPG URLs are read before the HLS check, so both kinds of result carry them.
        val epgUrls = parseEpgUrls(lines, sourceUrl, warnings)
        // An HLS media playlist is played as a single stream from its own URL.
        if (lines.any { it.startsWith("#EXT-X-", ignoreCase = true) }) {
            // Passing null as the base means only an absolute URL with a supported scheme
            // survives; a relative or missing source URL leads to the warning branch.
            val directUrl = sourceUrl?.let { resolveRemoteUrl(it, sourceUrl = null) }
            return if (directUrl == null) {
                addWarning(warnings, "HLS manifest has no supported HTTP, HTTPS, UDP, or RTSP source URL")
                PlaylistParseResult(emptyList(), epgUrls, warnings, isHlsManifest = true)
            } else {
                PlaylistParseResult(
                    items = listOf(
                        IptvItem(
                            id = stableId(directUrl),
                            name = sourceName.ifBlank { deriveName(directUrl, "Stream") },
                            url = directUrl,
                            kind = MediaKind.LIVE,
                            extension = extensionOf(directUrl)
                        )
                    ),
                    epgUrls = epgUrls,
                    warnings = warnings,
                    isHlsManifest = true
                )
            }
        }

        val items = mutableListOf<IptvItem>()
        // pending is the open #EXTINF entry. The pendingGroup, pendingUserAgent and
        // pendingReferrer values hold tags seen while no entry is open and are copied onto the
        // next entry.
        var pending: PendingEntry? = null
        var pendingGroup = ""
        var pendingUserAgent = ""
        var pendingReferrer = ""

        lines.forEachIndexed { lineIndex, line ->
            val lineNumber = lineIndex + 1
            when {
                line.isBlank() -> Unit
                line.startsWith("#EXTINF", ignoreCase = true) -> {
                    // The earlier pending entry is overwritten here and never becomes an item.
                    if (pending != null) {
                        addWarning(
                            warnings,
                            "Line $lineNumber starts a new EXTINF before the previous entry had a URL"
                        )
                    }
                    pending = parseExtInf(line).apply {
                        groupOverride = pendingGroup
                        userAgent = pendingUserAgent
                        referrer = pendingReferrer
                    }
                    // Buffered values are cleared once copied, so they apply to one entry only.
                    pendingGroup = ""
                    pendingUserAgent = ""
                    pendingReferrer = ""
                }

                line.startsWith("#EXTGRP", ignoreCase = true) -> {
                    // A bare "#EXTGRP" with no colon gives an empty group, which still replaces
                    // any earlier one.
                    val group = line.substringAfter(':', "").trim()
                    val entry = pending
                    if (entry == null) {
                        pendingGroup = group
                    } else {
                        entry.groupOverride = group
                    }
                }

                line.startsWith("#EXTVLCOPT", ignoreCase = true) ||
                    line.startsWith("#KODIPROP", ignoreCase = true) -> {
                    // For "#EXTVLCOPT:http-user-agent=Foo=1", the key is "http-user-agent" and the
                    // value is "Foo=1", because the split happens at the first '='. Keys not
                    // listed below are ignored.
                    val option = line.substringAfter(':', "")
                    val key = option.substringBefore('=', "").trim().lowercase(Locale.ROOT)
                    val value = option.substringAfter('=', "").trim()
                    when (key) {
                        "http-user-agent", "user-agent" -> {
                            val entry = pending
                            if (entry == null) pendingUserAgent = value else entry.userAgent = value
                        }

                        "http-referrer", "http-referer", "referrer", "referer" -> {
                            val entry = pending
                            if (entry == null) pendingReferrer = value else entry.referrer = value
                        }
                    }
                }

                // Other directives, including #EXTM3U and unknown tags, are skipped without a
                // warning.
                line.startsWith('#') -> Unit

                else -> {
                    val inline = splitInlineOptions(line)
                    val streamUrl = resolveRemoteUrl(inline.url, sourceUrl)
                    if (streamUrl == null) {
                        addWarning(
                            warnings,
                            "Line $lineNumber has a malformed, relative-without-base, or unsupported URL"
                        )
                        // A rejected URL discards the open entry and all buffered options, so they
                        // do not attach to the next URL.
                        pending = null
                        pendingGroup = ""
                        pendingUserAgent = ""
                        pendingReferrer = ""
                    } else {
                        // A URL with no #EXTINF before it still becomes an item, with empty
                        // attributes and label plus any buffered options.
                        val entry = pending ?: PendingEntry(emptyMap(), "").apply {
                            groupOverride = pendingGroup
                            userAgent = pendingUserAgent
                            referrer = pendingReferrer
                        }
                        items += toItem(
                            entry = entry,
                            url = streamUrl,
                            sourceName = sourceName,
                            inlineUserAgent = inline.userAgent,
                            inlineReferrer = inline.referrer
                        )
                        pending = null
                        pendingGroup = ""
                        pendingUserAgent = ""
                        pendingReferrer = ""
                    }
                }
            }
        }

        if (pending != null) {
            addWarning(warnings, "Playlist ended before the final EXTINF entry had a URL")
        }
        return PlaylistParseResult(items, epgUrls, warnings, isHlsManifest = false)
    }

    fun parse(
        input: InputStream,
        sourceUrl: String? = null,
        sourceName: String = "Playlist"
    ): PlaylistParseResult {
        // The stream is always decoded as UTF-8 and read fully into memory. readText does not
        // close the stream, so closing it is left to the caller.
        val text = InputStreamReader(input, StandardCharsets.UTF_8)
            .buffered()
            .readText()
        return parse(text, sourceUrl, sourceName)
    }

    private fun parseEpgUrls(
        lines: List<String>,
        sourceUrl: String?,
        warnings: MutableList<String>
    ): List<String> {
        val header = lines.firstOrNull { it.startsWith("#EXTM3U", ignoreCase = true) } ?: return emptyList()
        val attributes = parseAttributes(header.substring("#EXTM3U".length))
        return EPG_ATTRIBUTE_NAMES
            .asSequence()
            .mapNotNull { name -> attributes.entries.firstOrNull { it.key.equals(name, true) }?.value }
            .flatMap { value -> value.split(',').asSequence() }
            .map { it.trim().removeSurrounding("\"") }
            .filter { it.isNotBlank() }
            .mapNotNull { value ->
                resolveRemoteUrl(value, sourceUrl)
                    ?.takeIf { URI(it).scheme.lowercase(Locale.ROOT) in HTTP_SCHEMES }
                    ?: null.also {
                        // This runs when resolution fails or the scheme is udp or rtsp; the lambda
                        // returns null, so the value is dropped. Because the sequence is lazy,
                        // warnings are added only when toList runs.
                        addWarning(warnings, "Ignored unsupported EPG URL: $value")
                    }
            }
            .distinct()
            .toList()
    }

    /**
     * For `#EXTINF:-1 tvg-id="a" group-title="News, Local",Channel One`, the comma inside quotes
     * is skipped. The label is "Channel One", and the -1 duration is ignored because it has no
     * '='. With no comma, the whole payload is metadata and the label is empty.
     */
    private fun parseExtInf(line: String): PendingEntry {
        val payload = line.substringAfter(':', "")
        val commaIndex = findUnquotedComma(payload)
        val metadata = if (commaIndex >= 0) payload.substring(0, commaIndex) else payload
        val label = if (commaIndex >= 0) payload.substring(commaIndex + 1).trim() else ""
        return PendingEntry(parseAttributes(metadata), label)
    }

    /**
     * Only the quote character that opened a quoted run closes it, so an apostrophe inside double
     * quotes is ignored. An unclosed quote hides every later comma and gives -1.
     */
    private fun findUnquotedComma(value: String): Int {
        var quote: Char? = null
        for ((index, character) in value.withIndex()) {
            when {
                quote == null && (character == '"' || character == '\'') -> quote = character
                quote != null && quote == character -> quote = null
                quote == null && character == ',' -> return index
            }
        }
        return -1
    }

    /**
     * Keys are lowercased, and a repeated key keeps its last value. Groups 2, 3 and 4 hold the
     * double-quoted, single-quoted and bare forms; an empty quoted value gives an empty string.
     */
    private fun parseAttributes(value: String): Map<String, String> {
        val attributes = mutableMapOf<String, String>()
        ATTRIBUTE_REGEX.findAll(value).forEach { match ->
            val key = match.groupValues[1].lowercase(Locale.ROOT)
            val attributeValue = match.groupValues
                .drop(2)
                .firstOrNull { it.isNotEmpty() }
                .orEmpty()
                .trim()
            attributes[key] = attributeValue
        }
        return attributes
    }

    private fun toItem(
        entry: PendingEntry,
        url: String,
        sourceName: String,
        inlineUserAgent: String,
        inlineReferrer: String
    ): IptvItem {
        val attributes = entry.attributes
        val tvgId = attributes["tvg-id"].orEmpty()
        val name = attributes["tvg-name"].orEmpty()
            .ifBlank { entry.label }
            .ifBlank { deriveName(url, sourceName.ifBlank { "Stream" }) }
        val group = attributes["group-title"].orEmpty()
            .ifBlank { entry.groupOverride }
            .ifBlank { "Uncategorized" }
        val isRadio = isTruthy(attributes["radio"])
        // Inline options after '|' win over #EXTVLCOPT or #KODIPROP values, and those win over
        // #EXTINF attributes.
        val combinedUserAgent = inlineUserAgent
            .ifBlank { entry.userAgent }
            .ifBlank { attributes["user-agent"].orEmpty() }
            .ifBlank { attributes["http-user-agent"].orEmpty() }
        val combinedReferrer = inlineReferrer
            .ifBlank { entry.referrer }
            .ifBlank { attributes["referrer"].orEmpty() }
            .ifBlank { attributes["referer"].orEmpty() }
            .ifBlank { attributes["http-referrer"].orEmpty() }
        // Without an id or stream-id attribute, the id comes from the URL, so the same URL gets
        // the same id on every parse, and repeated URLs share one id.
        return IptvItem(
            id = attributes["id"].orEmpty()
                .ifBlank { attributes["stream-id"].orEmpty() }
                .ifBlank { stableId(url) },
            name = name,
            url = url,
            logoUrl = attributes["tvg-logo"].orEmpty(),
            group = group,
            kind = classify(name, group, url, isRadio),
            epgId = tvgId,
            channelNumber = attributes["tvg-chno"].orEmpty(),
            seriesId = attributes["series-id"].orEmpty().ifBlank { attributes["tvg-series-id"].orEmpty() },
            extension = extensionOf(url),
            userAgent = combinedUserAgent,
            referrer = combinedReferrer,
            catchup = catchupInfo(attributes)
        )
    }

    /**
     * Returns null only when no catchup type, source or day count is present. For example,
     * timeshift="3" alone gives type "timeshift", an empty source and 3 days; catchup-days wins
     * over timeshift when it is an integer.
     */
    private fun catchupInfo(attributes: Map<String, String>): CatchupInfo? {
        val type = attributes["catchup"].orEmpty()
            .ifBlank { attributes["catchup-type"].orEmpty() }
            .ifBlank {
                val timeshiftDays = attributes["timeshift"].orEmpty()
                if (timeshiftDays.isBlank()) "" else "timeshift"
            }
        val source = attributes["catchup-source"].orEmpty()
            .ifBlank { attributes["catchup-url"].orEmpty() }
        val days = attributes["catchup-days"]?.toIntOrNull()
            ?: attributes["timeshift"]?.toIntOrNull()
        return if (type.isBlank() && source.isBlank() && days == null) {
            null
        } else {
            CatchupInfo(type, source, days)
        }
    }

    private fun classify(
        name: String,
        group: String,
        url: String,
        isRadio: Boolean
    ): MediaKind {
        // The text is lowercased, so the patterns only need lowercase. Radio is checked first,
        // then series or episode, then movie, then live. For example, "Show S01E02" matches
        // EPISODE_REGEX and becomes SERIES even if the group is "Movies".
        val searchable = "$name $group $url".lowercase(Locale.ROOT)
        return when {
            isRadio || RADIO_REGEX.containsMatchIn(searchable) -> MediaKind.RADIO
            SERIES_REGEX.containsMatchIn(searchable) || EPISODE_REGEX.containsMatchIn(searchable) ->
                MediaKind.SERIES
            MOVIE_REGEX.containsMatchIn(searchable) -> MediaKind.MOVIE
            else -> MediaKind.LIVE
        }
    }

    private data class InlineUrl(
        val url: String,
        val userAgent: String,
        val referrer: String
    )

    private fun splitInlineOptions(raw: String): InlineUrl {
        val separator = raw.indexOf('|')
        if (separator < 0) return InlineUrl(raw.trim(), "", "")
        val options = raw.substring(separator + 1)
            .split('&')
            .mapNotNull { part ->
                val key = part.substringBefore('=', "").trim().lowercase(Locale.ROOT)
                if (key.isBlank()) null else key to decode(part.substringAfter('=', "").trim())
            }
            .toMap()
        return InlineUrl(
            url = raw.substring(0, separator).trim(),
            userAgent = options["user-agent"].orEmpty().ifBlank { options["http-user-agent"].orEmpty() },
            referrer = options["referer"].orEmpty()
                .ifBlank { options["referrer"].orEmpty() }
                .ifBlank { options["http-referrer"].orEmpty() }
        )
    }

    /**
     * URLDecoder turns '+' into a space and throws on a malformed % escape; in that case the raw
     * value is returned.
     */
    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value, StandardCharsets.UTF_8.name()) }.getOrDefault(value)

    /**
     * Spaces become %20 because java.net.URI rejects them. Any other invalid syntax throws inside
     * runCatching and gives null. A relative URL is resolved against sourceUrl, and the early
     * return is a non-local return from this function. A URL needs a supported scheme and a
     * non-blank authority, so "http:/x" is rejected.
     */
    private fun resolveRemoteUrl(raw: String, sourceUrl: String?): String? {
        val candidate = raw
            .trim()
            .removeSurrounding("\"")
            .replace(" ", "%20")
        if (candidate.isBlank()) return null
        return runCatching {
            val uri = URI(candidate)
            val resolved = if (uri.isAbsolute) {
                uri
            } else {
                val base = sourceUrl?.trim()?.replace(" ", "%20") ?: return null
                URI(base).resolve(uri)
            }
            val scheme = resolved.scheme?.lowercase(Locale.ROOT) ?: return null
            if (scheme !in SUPPORTED_SCHEMES || resolved.rawAuthority.isNullOrBlank()) {
                null
            } else {
                // toASCIIString percent-encodes any non-ASCII characters, so stored URLs are pure
                // ASCII.
                resolved.toASCIIString()
            }
        }.getOrNull()
    }

    private fun deriveName(url: String, fallback: String): String =
        runCatching {
            val path = URI(url).path.orEmpty()
            decode(path.substringAfterLast('/').substringBeforeLast('.')).ifBlank { fallback }
        }.getOrDefault(fallback)

    private fun extensionOf(url: String): String =
        runCatching {
            val path = URI(url).path.orEmpty()
            val raw = path.substringAfterLast('/').substringAfterLast('.', missingDelimiterValue = "")
            val normalized = raw.lowercase(Locale.ROOT)
            if (EXTENSION_REGEX.matches(normalized)) normalized else ""
        }.getOrDefault("")

    private fun stableId(url: String): String =
        UUID.nameUUIDFromBytes(url.toByteArray(StandardCharsets.UTF_8)).toString()

    private fun isTruthy(value: String?): Boolean =
        when (value?.trim()?.lowercase(Locale.ROOT)) {
            "1", "true", "yes", "y", "on" -> true
            else -> false
        }

    private fun addWarning(warnings: MutableList<String>, warning: String) {
        // After 200 warnings, further ones are dropped without notice.
        if (warnings.size < MAX_WARNINGS) {
            warnings += warning
        }
    }

    /**
     * The group, user agent and referrer are vars because tag lines after #EXTINF update the entry
     * until its URL arrives.
     */
    private data class PendingEntry(
        val attributes: Map<String, String>,
        val label: String,
        var groupOverride: String = "",
        var userAgent: String = "",
        var referrer: String = ""
    )

    companion object {
        private const val MAX_WARNINGS = 200
        /**
         * A key is letters, digits, '_' or '-', and its value is double-quoted, single-quoted, or
         * bare up to whitespace or a comma.
         */
        private val ATTRIBUTE_REGEX =
            Regex("""([A-Za-z0-9_-]+)\s*=\s*(?:"([^"]*)"|'([^']*)'|([^\s,]+))""")
        private val EXTENSION_REGEX = Regex("[a-z0-9]{1,8}")
        /**
         * Matches "radio", "fm" or "am" only as whole tokens between whitespace, '/', '_', '-' or
         * the ends of the text, so "hamburg" does not match.
         */
        private val RADIO_REGEX = Regex("""(?:^|[\s/_-])(radio|fm|am)(?:$|[\s/_-])""")
        private val SERIES_REGEX = Regex("""(?:/series/|\bseries\b|\btv[\s_-]*shows?\b)""")
        private val EPISODE_REGEX = Regex("""\bs\d{1,3}[ ._-]*e\d{1,4}\b""")
        private val MOVIE_REGEX = Regex("""(?:/movie/|\bmovies?\b|\bfilms?\b|\bcinema\b|\bvod\b)""")
        private val SUPPORTED_SCHEMES = setOf("http", "https", "udp", "rtsp")
        private val HTTP_SCHEMES = setOf("http", "https")
        private val EPG_ATTRIBUTE_NAMES = listOf("x-tvg-url", "url-tvg", "tvg-url")

        /**
         * Each companion call creates a new parser.
         */
        fun parse(
            text: String,
            sourceUrl: String? = null,
            sourceName: String = "Playlist"
        ): PlaylistParseResult = M3uParser().parse(text, sourceUrl, sourceName)

        fun parse(
            input: InputStream,
            sourceUrl: String? = null,
            sourceName: String = "Playlist"
        ): PlaylistParseResult = M3uParser().parse(input, sourceUrl, sourceName)
    }
}
