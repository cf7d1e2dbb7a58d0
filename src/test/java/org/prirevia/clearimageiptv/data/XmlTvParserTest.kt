/*
 * Checks the streaming XMLTV guide parser. It tests channel merging, programme timestamps with
 * numeric, named and region zones, the optional time window, text normalising and entity decoding,
 * and stopping on unsafe or broken XML. Each test hands XML through the helper or the instance
 * parse and compares the channels, programs and warnings. The expected millisecond values are
 * traced from the midnight UTC window start noted in the first test.
 */
package org.prirevia.clearimageiptv.data

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class XmlTvParserTest {
    /**
     * Wraps the text in a byte stream. A null bound leaves that side of the window open.
     */
    private fun parse(xml: String, start: Long? = null, end: Long? = null) =
        XmlTvParser.parse(xml.byteInputStream(), start, end)

    @Test
    fun parsesChannelsAndProgrammesWithinTheWindow() {
        // Two channel elements share id one, and the programmes use a +0100 offset, EST, a
        // date-only value with a region zone, a bad value, and a time past the window.
        val guide = parse(
            """
            <?xml version="1.0" encoding="UTF-8"?>
            <tv>
              <channel id="one"><display-name>One</display-name><icon src="https://img.example/1.png"/></channel>
              <channel id="one"><display-name>One HD</display-name><display-name>One</display-name><icon src="https://img.example/other.png"/></channel>
              <programme channel="one" start="20240101120000 +0100" stop="20240101130000 +0100">
                <title>Noon  news</title><sub-title>Part 1</sub-title><desc>Daily
                  report</desc><category>News</category><category>News</category>
              </programme>
              <programme channel="one" start="20240101080000 EST"><title>Morning</title></programme>
              <programme channel="one" start="20240101 Europe/London"><title>Midnight</title></programme>
              <programme channel="one" start="not-a-date"><title>Broken</title></programme>
              <programme channel="one" start="20240105000000"><title>Outside</title></programme>
            </tv>
            """.trimIndent(),
            start = 1_704_067_200_000, // 2024-01-01 00:00 UTC
            end = 1_704_153_600_000, // 2024-01-02 00:00 UTC
        )

        // The duplicate ids merge into one channel. Display names are de-duplicated in order of
        // first appearance, and the first icon is kept.
        assertEquals(listOf(EpgChannel("one", listOf("One", "One HD"), "https://img.example/1.png")), guide.channels)
        val (noon, morning, midnight) = guide.programs
        // 12:00 at +0100 is 11:00 UTC: 1_704_067_200_000 + 11 × 3_600_000 = 1_704_106_800_000.
        // Runs of spaces and the line break in desc collapse to one space, and the repeated
        // category is kept once.
        assertEquals(EpgProgram("one", 1_704_106_800_000, 1_704_110_400_000, "Noon news", "Part 1", "Daily report", listOf("News")), noon)
        // EST is read as UTC−5, so 08:00 EST is 13:00 UTC: start + 46_800_000 = 1_704_114_000_000.
        // There is no stop attribute, so endMillis is null.
        assertEquals(1_704_114_000_000, morning.startMillis)
        assertNull(morning.endMillis)
        // A date alone means midnight in the given zone. Europe/London has no offset in January,
        // so this equals the window start and is still inside.
        assertEquals(1_704_067_200_000, midnight.startMillis)
        // Outside starts after the window end and is dropped without a warning; only the bad
        // timestamp is reported.
        assertEquals(3, guide.programs.size)
        assertEquals(listOf("Skipped an XMLTV programme with an invalid start timestamp"), guide.warnings)
    }

    @Test
    fun badTimesAndIdsAreWarnedAbout() {
        // The instance parse called with only a stream has no window, so every valid programme is
        // kept.
        val guide = XmlTvParser().parse(
            """
            <tv>
              <channel><display-name>No id</display-name></channel>
              <programme channel="a" start="20240101100000" stop="20240101090000"><title>Backwards</title></programme>
              <programme channel="a" start="20240101100000" stop="soon"><title>Bad stop</title></programme>
              <programme channel="a" start="202401011" ><title>Nine digits</title></programme>
              <programme channel="a" start="20240101100000 Mars/Base"><title>Unknown zone</title></programme>
              <programme channel="a" start="20241301100000"><title>Month 13</title></programme>
              <programme start="20240101100000"><title>No channel</title></programme>
            </tv>
            """.trimIndent().byteInputStream(),
        )

        assertTrue(guide.channels.isEmpty())
        // A backwards or unreadable stop only loses its end time. A bad start or a missing channel
        // drops the whole programme.
        assertEquals(listOf("Backwards", "Bad stop"), guide.programs.map { it.title })
        assertTrue(guide.programs.all { it.endMillis == null })
        // Warnings come in document order. A nine-digit time, an unknown zone and month 13 each
        // count as an invalid start.
        assertEquals(
            listOf(
                "Skipped an XMLTV channel without an id",
                "Programme on a ends before it starts; stop time was ignored",
                "Programme on a has an invalid stop timestamp",
                "Skipped an XMLTV programme with an invalid start timestamp",
                "Skipped an XMLTV programme with an invalid start timestamp",
                "Skipped an XMLTV programme with an invalid start timestamp",
                "Skipped an XMLTV programme with an invalid channel id",
            ),
            guide.warnings,
        )
    }

    @Test
    fun unsafeOrBrokenDocumentsStopWithAWarning() {
        // The DOCTYPE with an internal entity is reported, but parsing goes on and the channel
        // after it is still read.
        val doctype = parse("<!DOCTYPE tv [<!ENTITY x \"y\">]><tv><channel id=\"a\"/></tv>")
        assertEquals(listOf("Ignored a forbidden XML document type declaration"), doctype.warnings)
        assertEquals(listOf("a"), doctype.channels.map { it.id })

        // The text stops inside a programme tag. The channel read before the break is kept, and a
        // single warning marks where parsing stopped.
        val truncated = parse("<tv><channel id=\"a\"><display-name>A</display-name></channel><programme")
        assertEquals(listOf("a"), truncated.channels.map { it.id })
        assertTrue(truncated.warnings.single().startsWith("Stopped at malformed or unsafe XMLTV data"))
    }

    @Test
    fun escapedCharactersStayInTheText() {
        // Named and numeric references both decode to an ampersand. Elements the parser does not
        // use, url and credits, add no warning.
        val guide = parse(
            """<tv><channel id="a"><display-name>A &amp; B</display-name><url>x&amp;y</url></channel>""" +
                """<programme channel="a" start="20240101000000"><title>Tom &amp; Jerry &#38; Co</title>""" +
                """<credits>A &amp; B</credits></programme></tv>""",
        )
        assertEquals(listOf("A & B"), guide.channels.single().displayNames)
        assertEquals("Tom & Jerry & Co", guide.programs.single().title)
        assertTrue(guide.warnings.isEmpty())
    }

    @Test(expected = IllegalArgumentException::class)
    fun anEmptyWindowIsRejected() {
        // A window whose start equals its end is rejected with IllegalArgumentException.
        parse("<tv/>", start = 5, end = 5)
    }

    @Test
    fun aProgrammeTouchingTheWindowEdgeIsOutside() {
        // The zoneless times are read as UTC here, so the programme runs from the window start
        // noted earlier to one hour later, 1_704_070_800_000.
        val xml = """<tv><programme channel="a" start="20240101000000" stop="20240101010000"><title>T</title></programme></tv>"""
        // A window that starts exactly at the stop time excludes the programme, and so does one
        // that ends exactly at its start. One millisecond of overlap includes it.
        assertTrue(parse(xml, start = 1_704_070_800_000).programs.isEmpty())
        assertTrue(parse(xml, end = 1_704_067_200_000).programs.isEmpty())
        assertEquals(1, parse(xml, start = 1_704_070_799_999).programs.size)
    }
}
