/*
 * Checks the M3U playlist parser on the text it is given: header guide URLs, EXTINF attributes,
 * per-entry player options, resolving relative URLs, guessing the media kind, spotting an HLS
 * manifest, and warning about entries it drops. Each test hands text to either the companion parse
 * or the instance parse that reads a stream. It then asserts on the items, epgUrls, warnings and
 * isHlsManifest of the result.
 */
package org.prirevia.clearimageiptv.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class M3uParserTest {
    @Test
    fun parsesAPlaylistWithItsHeaderEntriesAndOptions() {
        // The header holds two guide URLs in one comma-separated x-tvg-url and a third in url-tvg.
        // Only http(s) guides are kept, so the ftp one turns into a warning.
        val text = """
            #EXTM3U x-tvg-url="https://epg.example/a.xml,guide/b.xml" url-tvg="ftp://epg.example/c.xml"
            #EXTINF:-1 tvg-id="one.uk" tvg-name="One HD" tvg-logo="https://img.example/one.png" tvg-chno="7" group-title="News, Sport" catchup="default" catchup-days="3",Label
            #EXTVLCOPT:http-user-agent=OptionAgent
            #EXTVLCOPT:http-referrer=https://ref.example/
            streams/one.m3u8
            #EXTGRP:Music
            #EXTINF:-1 radio="yes",Jazz Radio
            https://radio.example/jazz.mp3|User-Agent=Inline%20Agent&Referer=https://inline.example/
            #EXTINF:-1 group-title="Movies",Big Film
            https://vod.example/movie/big.mkv
            #EXTINF:-1,Show S01E02
            https://vod.example/show.mp4
        """.trimIndent()

        // The second argument is the base URL that relative guide and stream paths are resolved
        // against.
        val result = M3uParser.parse(text, "https://lists.example/iptv/list.m3u", "My list")

        // The relative guide path resolves against the playlist's folder, which gives
        // iptv/guide/b.xml, not a path from the host root.
        assertEquals(listOf("https://epg.example/a.xml", "https://lists.example/iptv/guide/b.xml"), result.epgUrls)
        assertEquals(listOf("Ignored unsupported EPG URL: ftp://epg.example/c.xml"), result.warnings)
        assertFalse(result.isHlsManifest)
        // Destructuring needs at least four items, and they come back in playlist order.
        val (news, radio, movie, show) = result.items
        // tvg-name wins over the title after the comma, which is Label.
        assertEquals("One HD", news.name)
        assertEquals("https://lists.example/iptv/streams/one.m3u8", news.url)
        // The comma inside the quoted group-title does not end the attribute list.
        assertEquals("News, Sport", news.group)
        assertEquals("one.uk", news.epgId)
        assertEquals("7", news.channelNumber)
        assertEquals("https://img.example/one.png", news.logoUrl)
        // The extension is taken from the URL path.
        assertEquals("m3u8", news.extension)
        // EXTVLCOPT lines between an EXTINF and its URL belong to that entry only.
        assertEquals("OptionAgent", news.userAgent)
        assertEquals("https://ref.example/", news.referrer)
        // catchup and catchup-days give the first and third values. The middle one stays empty
        // because no other catchup attribute is present.
        assertEquals(CatchupInfo("default", "", 3), news.catchup)
        assertEquals(MediaKind.LIVE, news.kind)
        // EXTGRP comes before the EXTINF here, and it gives the group because the entry has no
        // group-title.
        assertEquals("Music", radio.group)
        assertEquals(MediaKind.RADIO, radio.kind)
        // Headers after the pipe are percent-decoded (%20 becomes a space) and cut from the URL,
        // as the next checks show.
        assertEquals("Inline Agent", radio.userAgent)
        assertEquals("https://inline.example/", radio.referrer)
        assertEquals("https://radio.example/jazz.mp3", radio.url)
        assertEquals(MediaKind.MOVIE, movie.kind)
        assertEquals(MediaKind.SERIES, show.kind)
        // Neither the Movies group nor the Music EXTGRP carries on to later entries, so an entry
        // with no group gets Uncategorized.
        assertEquals("Uncategorized", show.group)
    }

    @Test
    fun anHlsMediaPlaylistIsOneStreamFromItsOwnUrl() {
        // EXT-X-VERSION and EXT-X-TARGETDURATION make this an HLS media playlist, not a channel
        // list.
        val text = "#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n#EXTINF:6.0,\nseg1.ts\n"

        val result = M3uParser().parse(text.byteInputStream(), "https://cdn.example/live/channel.m3u8", "")

        assertTrue(result.isHlsManifest)
        val item = result.items.single()
        // The whole manifest becomes one item whose URL is the source URL itself; the segment line
        // seg1.ts is not an entry.
        assertEquals("https://cdn.example/live/channel.m3u8", item.url)
        // The name is the last path segment without its extension.
        assertEquals("channel", item.name)
        assertEquals(MediaKind.LIVE, item.kind)

        // With no source URL there is nothing to play, so there are no items and exactly one
        // warning.
        val unresolved = M3uParser.parse(text)
        assertTrue(unresolved.isHlsManifest)
        assertTrue(unresolved.items.isEmpty())
        assertEquals(1, unresolved.warnings.size)
    }

    @Test
    fun brokenEntriesAreWarnedAboutAndCarryNothingOver() {
        // First gets no URL before the next EXTINF. The URL for Second is ftp, so Second and its
        // user-agent option are dropped. relative/third.ts has no base, and Dangling ends the
        // text.
        val text = """
            #EXTINF:-1 group-title="Lost",First
            #EXTINF:-1 group-title="Kept",Second
            #EXTVLCOPT:http-user-agent=Dropped
            ftp://files.example/second.ts
            relative/third.ts
            #EXTINF:-1,Fourth
            https://tv.example/fourth.ts
            #EXTINF:-1,Dangling
        """.trimIndent()

        val result = M3uParser.parse(text)

        // Warnings count the playlist's lines from one, after trimIndent, and come in the order
        // the text is read.
        assertEquals(
            listOf(
                "Line 2 starts a new EXTINF before the previous entry had a URL",
                "Line 4 has a malformed, relative-without-base, or unsupported URL",
                "Line 5 has a malformed, relative-without-base, or unsupported URL",
                "Playlist ended before the final EXTINF entry had a URL",
            ),
            result.warnings,
        )
        val fourth = result.items.single()
        assertEquals("Fourth", fourth.name)
        // The Dropped user-agent and the Kept and Lost groups belong to discarded entries and do
        // not reach Fourth.
        assertEquals("", fourth.userAgent)
        assertEquals("Uncategorized", fourth.group)
    }

    @Test
    fun attributeAndCatchupRules() {
        // Single quotes work like double quotes. The text after the first comma outside quotes is
        // the name, including its own quotes and commas. Two bare URLs follow with no EXTINF.
        val text = """
            #EXTINF:-1 tvg-id='single' group-title='Films, old' timeshift="2" id="fixed",Name "quoted, comma"
            https://tv.example/a b.ts
            https://tv.example/film/bare.ts
            https://tv.example/film/bare.ts
        """.trimIndent()

        val (first, bare, again) = M3uParser.parse(text).items

        // An explicit id attribute replaces the id the parser would otherwise make.
        assertEquals("fixed", first.id)
        assertEquals("single", first.epgId)
        assertEquals("Films, old", first.group)
        assertEquals("Name \"quoted, comma\"", first.name)
        // The space in the URL is percent-encoded.
        assertEquals("https://tv.example/a%20b.ts", first.url)
        // A timeshift attribute alone gives catchup mode timeshift with a window of 2.
        assertEquals(CatchupInfo("timeshift", "", 2), first.catchup)
        assertEquals(MediaKind.MOVIE, first.kind)
        // A bare URL still becomes an item, named after its file without the extension and with no
        // catchup.
        assertEquals("bare", bare.name)
        assertEquals(null, bare.catchup)
        // The same bare URL twice gives the same id, so ids come from the entry's content and not
        // its position.
        assertEquals(bare.id, again.id)
    }

    @Test
    fun warningsStopAtTwoHundred() {
        // Each of the 250 lines is relative with no base URL, so each would produce one warning.
        val text = (1..250).joinToString("\n") { "relative/$it.ts" }

        // The warning list is capped at 200 entries.
        assertEquals(200, M3uParser.parse(text).warnings.size)
    }
}
