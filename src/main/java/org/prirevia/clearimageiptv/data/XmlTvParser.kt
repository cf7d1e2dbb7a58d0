/*
 * Parses XMLTV guide data from a stream into an EpgData holding channels, programmes and warnings.
 * parse walks top-level tokens and, at each channel or programme start tag, hands the parser to
 * parseChannel or parseProgram. Each of these reads tokens until the end tag at its own depth,
 * sending child text to readElementText and unwanted subtrees to skipElement. One warnings list is
 * passed through every helper and capped by addWarning. Programme times go through parseTimestamp
 * and parseTimeZone, and programmes outside the optional window are skipped before their children
 * are read.
 */
package org.prirevia.clearimageiptv.data

import java.io.IOException
import java.io.InputStream
import java.util.GregorianCalendar
import java.util.Locale
import java.util.SimpleTimeZone
import java.util.TimeZone
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException
import org.xmlpull.v1.XmlPullParserFactory

/**
 * The factory is called once per parse call, so each call gets its own parser; configureSecurely
 * runs on it whatever the factory sets up.
 */
class XmlTvParser(
    private val parserFactory: () -> XmlPullParser = {
        XmlPullParserFactory.newInstance().apply {
            isNamespaceAware = true
        }.newPullParser()
    },
) {
    // A null bound leaves that side of the window open, and equal bounds fail the check below.
    // That check sits outside the try, so it throws IllegalArgumentException instead of becoming a
    // warning.
    fun parse(
        input: InputStream,
        windowStartMillis: Long? = null,
        windowEndMillis: Long? = null,
    ): EpgData {
        require(
            windowStartMillis == null ||
                windowEndMillis == null ||
                windowStartMillis < windowEndMillis,
        ) {
            "windowStartMillis must be before windowEndMillis"
        }

        // LinkedHashMap keeps channels in the order their ids first appear, while a later element
        // with the same id is merged into the existing entry.
        val channels = LinkedHashMap<String, EpgChannel>()
        val programs = mutableListOf<EpgProgram>()
        val warnings = mutableListOf<String>()

        // Any caught failure ends the token loop, but the channels and programmes gathered up to
        // that point are still returned alongside the warning.
        try {
            val parser = parserFactory()
            configureSecurely(parser)
            parser.setInput(input, null)

            // nextToken is used instead of next so that DOCDECL and ENTITY_REF events surface here
            // and can be reported.
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.DOCDECL -> {
                        addWarning(warnings, "Ignored a forbidden XML document type declaration")
                    }
                    XmlPullParser.ENTITY_REF -> {
                        // A null text on an entity reference means the parser could not resolve
                        // it.
                        if (parser.text == null) addWarning(warnings, "Ignored an unresolved XML entity reference")
                    }
                    XmlPullParser.START_TAG -> {
                        when {
                            parser.name.equals("channel", ignoreCase = true) -> {
                                // Merging example: names [A] and then [A, B] for the same id
                                // become [A, B], and the first non-blank icon is kept.
                                parseChannel(parser, warnings)?.let { parsed ->
                                    channels[parsed.id] = channels[parsed.id]
                                        ?.let { existing -> existing.merge(parsed) }
                                        ?: parsed
                                }
                            }
                            parser.name.equals("programme", ignoreCase = true) -> {
                                parseProgram(parser, warnings, windowStartMillis, windowEndMillis)
                                    ?.let(programs::add)
                            }
                        }
                    }
                }
                event = parser.nextToken()
            }
        } catch (error: XmlPullParserException) {
            addWarning(warnings, "Stopped at malformed or unsafe XMLTV data: ${error.safeMessage()}")
        } catch (error: IOException) {
            addWarning(warnings, "Stopped while reading XMLTV data: ${error.safeMessage()}")
        } catch (error: RuntimeException) {
            // Unchecked failures from the parser or the factory also end parsing with a warning
            // instead of escaping to the caller.
            addWarning(warnings, "Stopped while reading XMLTV data: ${error.safeMessage()}")
        }

        return EpgData(
            channels.values.toList(),
            programs,
            warnings,
        )
    }

    // Features are set before setInput, so they apply to the whole document.
    private fun configureSecurely(parser: XmlPullParser) {
        setFeatureIfSupported(parser, XmlPullParser.FEATURE_PROCESS_NAMESPACES, true)
        setFeatureIfSupported(parser, XmlPullParser.FEATURE_VALIDATION, false)
        setFeatureIfSupported(parser, FEATURE_PROCESS_DOCDECL, false)
    }

    // Rejected features are ignored, so parsing goes on with that implementation's defaults.
    private fun setFeatureIfSupported(parser: XmlPullParser, feature: String, value: Boolean) {
        try {
            parser.setFeature(feature, value)
        } catch (_: XmlPullParserException) {
            // Not all XMLPullParser implementations expose every feature.
        }
    }

    // Must be called while the parser sits on the channel's START_TAG; attributes are read before
    // the first nextToken, because they are only available there.
    private fun parseChannel(parser: XmlPullParser, warnings: MutableList<String>): EpgChannel? {
        val id = parser.attribute("id").trim()
        val displayNames = mutableListOf<String>()
        var iconUrl = ""
        val startDepth = parser.depth

        while (true) {
            when (parser.nextToken()) {
                XmlPullParser.END_DOCUMENT -> break
                // On END_TAG the depth equals that of the matching start tag, so only the
                // channel's own closing tag stops the loop; nested closing tags report a greater
                // depth.
                XmlPullParser.END_TAG -> if (parser.depth == startDepth) break
                XmlPullParser.START_TAG -> when (parser.name.lowercase(Locale.ROOT)) {
                    "display-name" -> {
                        readElementText(parser, warnings).takeIf(String::isNotBlank)?.let(displayNames::add)
                    }
                    "icon" -> {
                        // Only the first non-blank src is kept, and skipElement still runs so that
                        // the icon's subtree and end tag are consumed.
                        if (iconUrl.isBlank()) iconUrl = parser.attribute("src").trim()
                        skipElement(parser, warnings)
                    }
                    else -> skipElement(parser, warnings)
                }
                XmlPullParser.DOCDECL -> addWarning(
                    warnings,
                    "Ignored a forbidden XML document type declaration",
                )
                XmlPullParser.ENTITY_REF -> if (parser.text == null) addWarning(
                    warnings,
                    "Ignored an unresolved XML entity reference",
                )
            }
        }

        // The id is checked only after the element has been read to its end tag, so even a
        // rejected channel leaves the parser past it.
        if (id.isBlank()) {
            addWarning(warnings, "Skipped an XMLTV channel without an id")
            return null
        }
        // distinct drops repeated display names and keeps the first-seen order.
        return EpgChannel(id = id, displayNames = displayNames.distinct(), iconUrl = iconUrl)
    }

    private fun parseProgram(
        parser: XmlPullParser,
        warnings: MutableList<String>,
        windowStartMillis: Long?,
        windowEndMillis: Long?,
    ): EpgProgram? {
        val channelId = parser.attribute("channel").trim()
        val rawStart = parser.attribute("start").trim()
        val rawStop = parser.attribute("stop").trim()
        val startMillis = parseTimestamp(rawStart)

        // An invalid programme is skipped to its end tag so that the outer loop resumes at the
        // next sibling.
        if (channelId.isBlank() || startMillis == null) {
            val reason = if (channelId.isBlank()) "channel id" else "start timestamp"
            addWarning(warnings, "Skipped an XMLTV programme with an invalid $reason")
            skipElement(parser, warnings)
            return null
        }

        // stop is optional. A blank value gives null quietly, while a present but unparsable one
        // gives null with a warning.
        var stopMillis = rawStop.takeIf(String::isNotBlank)?.let(::parseTimestamp)
        if (rawStop.isNotBlank() && stopMillis == null) {
            addWarning(warnings, "Programme on $channelId has an invalid stop timestamp")
        }
        // Example: start 1000 and stop 1000 give a zero-length span, so the stop is dropped and
        // the programme is kept as if it had no stop.
        if (stopMillis != null && stopMillis <= startMillis) {
            addWarning(
                warnings,
                "Programme on $channelId ends before it starts; stop time was ignored",
            )
            stopMillis = null
        }
        // The window test runs before the children are read, so programmes outside it cost only a
        // skip.
        if (!overlapsWindow(startMillis, stopMillis, windowStartMillis, windowEndMillis)) {
            skipElement(parser, warnings)
            return null
        }

        var title = ""
        var subtitle = ""
        var description = ""
        val categories = mutableListOf<String>()
        val startDepth = parser.depth

        while (true) {
            when (parser.nextToken()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.END_TAG -> if (parser.depth == startDepth) break
                XmlPullParser.START_TAG -> when (parser.name.lowercase(Locale.ROOT)) {
                    "title" -> {
                        val value = readElementText(parser, warnings)
                        // readElementText is always called so the child is consumed; only the
                        // first non-blank title is kept, and later ones are discarded.
                        if (title.isBlank()) title = value
                    }
                    "sub-title", "subtitle" -> {
                        val value = readElementText(parser, warnings)
                        if (subtitle.isBlank()) subtitle = value
                    }
                    "desc", "description" -> {
                        val value = readElementText(parser, warnings)
                        if (description.isBlank()) description = value
                    }
                    "category" -> readElementText(parser, warnings)
                        .takeIf(String::isNotBlank)
                        ?.let(categories::add)
                    else -> skipElement(parser, warnings)
                }
                XmlPullParser.DOCDECL -> addWarning(
                    warnings,
                    "Ignored a forbidden XML document type declaration",
                )
                XmlPullParser.ENTITY_REF -> if (parser.text == null) addWarning(
                    warnings,
                    "Ignored an unresolved XML entity reference",
                )
            }
        }

        return EpgProgram(
            channelId,
            startMillis,
            stopMillis,
            title,
            subtitle,
            description,
            categories.distinct(),
        )
    }

    // Gathers all character data down to the matching end tag, including text inside nested child
    // tags, because START_TAG events are not skipped. It then trims the result and collapses
    // whitespace runs, so " Foo \n Bar " becomes "Foo Bar".
    private fun readElementText(parser: XmlPullParser, warnings: MutableList<String>): String {
        val result = StringBuilder()
        val startDepth = parser.depth

        while (true) {
            when (parser.nextToken()) {
                XmlPullParser.END_DOCUMENT -> break
                XmlPullParser.END_TAG -> if (parser.depth == startDepth) break
                XmlPullParser.TEXT, XmlPullParser.CDSECT, XmlPullParser.IGNORABLE_WHITESPACE -> {
                    result.append(parser.text ?: "")
                }
                // Built-in and character references arrive here with their resolved text.
                XmlPullParser.ENTITY_REF -> parser.text?.let(result::append) ?: addWarning(
                    warnings,
                    "Ignored an unresolved XML entity reference",
                )
                XmlPullParser.DOCDECL -> addWarning(
                    warnings,
                    "Ignored a forbidden XML document type declaration",
                )
            }
        }

        return result.toString().trim().replace(WHITESPACE_REGEX, " ")
    }

    private fun skipElement(parser: XmlPullParser, warnings: MutableList<String>) {
        // This does nothing unless the parser is on a start tag, because the depth comparison only
        // identifies the matching end tag from there.
        if (parser.eventType != XmlPullParser.START_TAG) return
        val startDepth = parser.depth
        while (true) {
            when (parser.nextToken()) {
                XmlPullParser.END_DOCUMENT -> return
                XmlPullParser.END_TAG -> if (parser.depth == startDepth) return
                XmlPullParser.ENTITY_REF -> if (parser.text == null) addWarning(
                    warnings,
                    "Ignored an unresolved XML entity reference",
                )
                XmlPullParser.DOCDECL -> addWarning(
                    warnings,
                    "Ignored a forbidden XML document type declaration",
                )
            }
        }
    }

    // Accepts an 8, 10, 12 or 14 digit YYYYMMDDhhmmss prefix, padding missing fields with zeros; a
    // 10-digit value gets "0000" appended. A 9-digit prefix returns null.
    private fun parseTimestamp(raw: String): Long? {
        val value = raw.trim()
        val prefix = DATE_PREFIX_REGEX.find(value)?.value ?: return null
        if (prefix.length !in VALID_DATE_LENGTHS) return null
        val padded = prefix.padEnd(14, '0')
        // The zone is the text after the digits, up to the first space; for "…hhmmss +0130" the
        // token is "+0130". With no zone text, UTC is used.
        val zoneToken = value.substring(prefix.length).trim().substringBefore(' ').ifBlank { "UTC" }
        val timeZone = parseTimeZone(zoneToken) ?: return null

        return runCatching {
            GregorianCalendar(timeZone, Locale.US).apply {
                // Non-lenient mode makes out-of-range fields such as month 13 throw when
                // timeInMillis is computed, and runCatching turns that into null. The month is
                // reduced by one because Calendar months start at zero.
                isLenient = false
                clear()
                set(
                    padded.substring(0, 4).toInt(),
                    padded.substring(4, 6).toInt() - 1,
                    padded.substring(6, 8).toInt(),
                    padded.substring(8, 10).toInt(),
                    padded.substring(10, 12).toInt(),
                    padded.substring(12, 14).toInt(),
                )
            }.timeInMillis
        }.getOrNull()
    }

    private fun parseTimeZone(raw: String): TimeZone? {
        val value = raw.trim()
        if (
            value.equals("Z", ignoreCase = true) ||
            value.equals("UTC", ignoreCase = true) ||
            value.equals("GMT", ignoreCase = true)
        ) return TimeZone.getTimeZone("UTC")

        // Example: "GMT+05:30" becomes "+05:30", giving sign 1, 5 hours and 30 minutes, so
        // (5*60+30)*60000 = 19,800,000 ms. Offsets are limited to 18 hours.
        val signed = value.removePrefix("GMT").removePrefix("UTC")
        OFFSET_REGEX.matchEntire(signed)?.let { match ->
            val sign = if (match.groupValues[1] == "-") -1 else 1
            val hours = match.groupValues[2].toInt()
            val minutes = match.groupValues[3].toInt()
            if (hours > 18 || minutes > 59) return null
            val offsetMillis = (hours * 60 + minutes) * sign * 60_000
            return SimpleTimeZone(offsetMillis, value)
        }

        // These abbreviations map to fixed offsets with no daylight-saving changes, so "EDT" is
        // always -4 hours.
        FIXED_ZONE_OFFSETS[value.uppercase(Locale.ROOT)]?.let { offsetMinutes ->
            return SimpleTimeZone(offsetMinutes * 60_000, value)
        }

        // Any other token must exactly match a zone id known to the runtime; an unknown token
        // makes the whole timestamp invalid.
        return if (value in AVAILABLE_TIME_ZONE_IDS) TimeZone.getTimeZone(value) else null
    }

    private fun overlapsWindow(
        startMillis: Long,
        stopMillis: Long?,
        windowStartMillis: Long?,
        windowEndMillis: Long?,
    ): Boolean {
        // A programme with no stop is treated as lasting 1 ms. The Long.MAX_VALUE case avoids
        // overflow when adding that 1 ms.
        val effectiveStop = stopMillis ?: when (startMillis) {
            Long.MAX_VALUE -> startMillis
            else -> startMillis + 1L
        }
        // The spans are treated as half-open. With a window of [100, 200), a programme from 50 to
        // 100 is excluded and one starting at 199 is kept.
        return (windowStartMillis == null || effectiveStop > windowStartMillis) &&
            (windowEndMillis == null || startMillis < windowEndMillis)
    }

    // Attribute names are matched without regard to case and the first match wins; a missing
    // attribute or a null value gives an empty string.
    private fun XmlPullParser.attribute(name: String): String {
        for (index in 0 until attributeCount) {
            if (getAttributeName(index).equals(name, ignoreCase = true)) {
                return getAttributeValue(index).orEmpty()
            }
        }
        return ""
    }

    // Names from both channels are joined without duplicates, and the receiver's icon wins unless
    // it is blank.
    private fun EpgChannel.merge(other: EpgChannel): EpgChannel = copy(
        displayNames = (displayNames + other.displayNames).distinct(),
        iconUrl = iconUrl.ifBlank { other.iconUrl },
    )

    // Uses the first line of the message, cut to MAX_ERROR_MESSAGE_LENGTH characters. When the
    // message is null or that line is blank, the exception's simple class name is used instead.
    private fun Exception.safeMessage(): String =
        message?.lineSequence()?.firstOrNull()?.take(MAX_ERROR_MESSAGE_LENGTH)
            ?.ifBlank { null } ?: this::class.java.simpleName

    private fun addWarning(warnings: MutableList<String>, warning: String) {
        // Once MAX_WARNINGS entries are stored, further warnings are silently dropped, so a very
        // broken file cannot grow the list without limit.
        if (warnings.size < MAX_WARNINGS) warnings.add(warning)
    }

    companion object {
        /**
         * This shortcut builds a new default-configured parser on every call.
         */
        fun parse(
            input: InputStream,
            windowStartMillis: Long? = null,
            windowEndMillis: Long? = null,
        ): EpgData = XmlTvParser().parse(input, windowStartMillis, windowEndMillis)

        private const val MAX_WARNINGS = 200
        private const val MAX_ERROR_MESSAGE_LENGTH = 180
        private const val FEATURE_PROCESS_DOCDECL =
            "http://xmlpull.org/v1/doc/features.html#process-docdecl"
        private val VALID_DATE_LENGTHS = setOf(8, 10, 12, 14)
        /**
         * The greedy match takes up to 14 leading digits, and VALID_DATE_LENGTHS then rejects
         * lengths such as 9, 11 or 13.
         */
        private val DATE_PREFIX_REGEX = Regex("^\\d{8,14}")
        private val OFFSET_REGEX = Regex("([+-])(\\d{2}):?(\\d{2})")
        private val WHITESPACE_REGEX = Regex("\\s+")
        /**
         * The runtime's zone ids are loaded lazily, only when a token reaches the final lookup in
         * parseTimeZone.
         */
        private val AVAILABLE_TIME_ZONE_IDS by lazy { TimeZone.getAvailableIDs().toSet() }
        private val FIXED_ZONE_OFFSETS = mapOf(
            "EST" to -5 * 60,
            "EDT" to -4 * 60,
            "CST" to -6 * 60,
            "CDT" to -5 * 60,
            "MST" to -7 * 60,
            "MDT" to -6 * 60,
            "PST" to -8 * 60,
            "PDT" to -7 * 60,
            "CET" to 60,
            "CEST" to 2 * 60,
            "BST" to 60,
        )
    }
}
