/*
 * End-to-end Compose tests that run MainActivity under Robolectric against a ProviderStub HTTP
 * server. They cover onboarding and its checks, the cleartext confirmation, the file picker,
 * Xtream series, search and group filters, the guide, playback headers, favourites kept after
 * recreating the activity, picture-in-picture and the settings screen. Small helpers find nodes by
 * text together with a text-input or click action, so a label is told apart from the control it
 * names. waitFor polls for up to 20 seconds because loading happens off the main thread.
 */
package org.prirevia.clearimageiptv.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.ServerSocket
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.prirevia.clearimageiptv.MainActivity
import org.prirevia.clearimageiptv.ProviderStub
import org.prirevia.clearimageiptv.data.CredentialVault
import org.prirevia.clearimageiptv.data.LibraryPreferences
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1024dp-h1400dp")
class MainActivityTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JUnit makes a new instance for each test, so each test starts its own stub and uses its base
     * URL.
     */
    private val server = ProviderStub.start()

    private fun field(label: String) = rule.onNode(hasText(label) and hasSetTextAction())
    private fun button(label: String) = rule.onNode(hasText(label) and hasClickAction())
    /**
     * Clicks the first clickable node with that text, since the same label can show up in more
     * than one clickable place.
     */
    private fun tab(label: String) = rule.onAllNodes(hasText(label) and hasClickAction())[0].performClick()
    private fun waitFor(text: String, substring: Boolean = false) =
        rule.waitUntilAtLeastOneExists(hasText(text, substring = substring), 20_000)
    private fun assertGone(text: String) = rule.onNodeWithText(text).assertDoesNotExist()

    /**
     * The stub URL is plain http, so Connect opens the cleartext prompt and Connect anyway
     * confirms it. The wait for Radio marks the library as loaded.
     */
    private fun connectPlaylist() {
        field("Name").performTextInput("Stub")
        field("Playlist URL").performTextInput("$server/playlist.m3u")
        button("Connect").performClick()
        button("Connect anyway").performClick()
        waitFor("Radio")
    }

    private fun favouriteStubSport() {
        connectPlaylist()
        tab("Live")
        button("Stub Sport").performClick()
        // After the Stub Sport item is opened, the player screen shows the favourite control.
        rule.onNodeWithContentDescription("Add favorite").performClick()
    }

    @Test
    fun startsAtOnboardingWithNoSavedSource() {
        rule.onNodeWithText("Connect a source").assertExists()
    }

    @Test
    fun connectsAPlaylistUrlAndShowsItsItems() {
        connectPlaylist()
        tab("Live")
        waitFor("Stub News")
        rule.onNodeWithText("Stub Sport").assertExists()
        tab("Home")
        // The Home tile for movies has both the label and its count of 1 merged into one clickable
        // node.
        rule.onNode(hasText("Movies") and hasText("1")).performClick()
        waitFor("Stub Movie")
        // A successful connect stores the profile, so CredentialVault gives back the same playlist
        // URL.
        assertEquals("$server/playlist.m3u", CredentialVault(rule.activity).load()?.playlistUrl)
    }

    @Test
    fun aBlankOrUnusableFieldGivesAMessageAndConnectsNothing() {
        button("Connect").performClick()
        rule.onNodeWithText("Enter the playlist URL.").assertExists()
        // Switching to the Xtream form clears the playlist message. The checks then run in order:
        // server URL scheme first, then username.
        button("Xtream").performClick()
        assertGone("Enter the playlist URL.")
        field("Server URL").performTextInput("server.example")
        button("Connect").performClick()
        rule.onNodeWithText("The server URL must start with http:// or https://.").assertExists()
        field("Server URL").performTextReplacement("https://server.example")
        button("Connect").performClick()
        rule.onNodeWithText("Enter the username.").assertExists()
        // No failed attempt saved a profile.
        assertNull(CredentialVault(rule.activity).load())
    }

    @Test
    fun aCleartextSourceConnectsOnlyOnceConfirmed() {
        field("Playlist URL").performTextInput("$server/playlist.m3u")
        button("Connect").performClick()
        // Cancelling the cleartext prompt leaves the app on onboarding with nothing saved.
        button("Cancel").performClick()
        rule.onNodeWithText("Connect a source").assertExists()
        assertNull(CredentialVault(rule.activity).load())
    }

    @Test
    fun connectsAPlaylistFileFromThePicker() {
        // The file's only stream is https.
        val file = File.createTempFile("local", ".m3u").apply { writeText("#EXTM3U\n#EXTINF:-1,Picked Channel\nhttps://tv.example/a.ts\n") }
        button("Playlist file").performClick()
        button("Choose file").performClick()
        val shadow = shadowOf(rule.activity)
        // Robolectric records the picker intent rather than opening anything. The result is fed
        // back with the file's Uri, and that is enough to load the playlist.
        val request = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("Radio")
        tab("Live")
        waitFor("Picked Channel")
    }

    @Test
    fun connectsAnXtreamServerAndPlaysAnEpisodeOfASeason() {
        button("Xtream").performClick()
        // performTextInput takes the stub's base URL as the server address.
        field("Server URL").performTextInput(server)
        field("Username").performTextInput("viewer")
        field("Password").performTextInput("secret")
        button("Connect").performClick()
        button("Connect anyway").performClick()
        waitFor("Shows")
        tab("Shows")
        waitFor("Stub Show")
        button("Stub Show").performClick()
        // The series detail shows an episode count. Pilot is listed at first and is not in the
        // Season 2 list.
        waitFor("3 episodes")
        rule.onNodeWithText("Pilot").assertExists()
        button("Season 2").performClick()
        assertGone("Pilot")
        // Opening the Return episode brings up the player, and Back from the player goes back to
        // the series detail.
        button("Return").performClick()
        rule.onNodeWithContentDescription("Add favorite").assertExists()
        rule.onNodeWithContentDescription("Back").performClick()
        waitFor("3 episodes")
    }

    @Test
    fun searchesAndFiltersBySectionGroup() {
        connectPlaylist()
        tab("Live")
        // An upper-case query still matches, since the search ignores case.
        field("Search").performTextInput("SPORT")
        waitFor("Stub Sport")
        assertGone("Stub News")
        field("Search").performTextClearance()
        // The selectable News chip is the group filter, kept apart from the Stub News item text.
        rule.onNode(hasText("News") and isSelectable()).performClick()
        waitFor("Stub News")
        assertGone("Stub Sport")
    }

    @Test
    fun guideShowsTheCurrentAndNextProgramme() {
        connectPlaylist()
        tab("Guide")
        waitFor("Stub Headlines")
        // A substring match is used because Late Report is shown inside longer text.
        rule.onNodeWithText("Late Report", substring = true).assertExists()
        rule.onNodeWithText("Match of the Decade").assertExists()
    }

    @Test
    fun playsAnItemWithItsHeadersAndKeepsItsFavouriteAcrossARestart() {
        favouriteStubSport()
        rule.onNodeWithContentDescription("Remove favorite").assertExists()
        // The stub's request log shows that playback sent the User-Agent and Referer the playlist
        // gives for this stream.
        rule.waitUntil(20_000) { "GET /live/sport.ts User-Agent=StubPlayer/1.0 Referer=https://stub.example/" in ProviderStub.log.readText() }
        // ExoPlayer's playback thread runs on Robolectric's clock, which moves only when told.
        rule.waitUntil(20_000) {
            // Each check moves the clock 100 ms so the player can hit its error and the Playback
            // issue message can appear.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            rule.onAllNodes(hasText("Playback issue")).fetchSemanticsNodes().isNotEmpty()
        }
        button("Retry").performClick()
        rule.onNodeWithContentDescription("Back").performClick()
        rule.onNodeWithText("Stub News").assertExists()

        // Clearing the view model store means the recreated activity builds a fresh view model, so
        // favourites and recents have to come from storage.
        rule.activity.viewModelStore.clear()
        rule.activityRule.scenario.recreate()
        waitFor("Favorites")
        rule.onNodeWithText("Recently opened").assertExists()
        // Stub Sport appears twice after the restart, once under Favorites and once under Recently
        // opened.
        assertEquals(2, rule.onAllNodes(hasText("Stub Sport")).fetchSemanticsNodes().size)
    }

    @Test
    fun pictureInPictureHidesThePlayerBarAndIsNotOfferedForRadio() {
        connectPlaylist()
        tab("Radio")
        button("Stub FM").performClick()
        rule.onNodeWithContentDescription("Add favorite").assertExists()
        // Radio items have no picture-in-picture button.
        rule.onNodeWithContentDescription("Picture in picture").assertDoesNotExist()
        rule.onNodeWithContentDescription("Back").performClick()
        tab("Live")
        button("Stub News").performClick()
        rule.onNodeWithContentDescription("Picture in picture").performClick()
        assertTrue(rule.activity.isInPictureInPictureMode)
        // The test calls the mode-change callback itself. After that the player's controls are
        // hidden, and Add favorite with them.
        rule.activity.onPictureInPictureModeChanged(true, rule.activity.resources.configuration)
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Add favorite").assertDoesNotExist()
    }

    @Test
    fun settingsSaveTheGuideUrlAndForgetTheSource() {
        favouriteStubSport()
        rule.onNodeWithContentDescription("Back").performClick()
        tab("Settings")
        // Saving an EPG URL that the stub answers with 404 reloads the guide and shows the failure
        // as a message. The URL is stored even so.
        field("EPG URL").performTextReplacement("$server/missing.xml")
        button("Save EPG URL").performClick()
        waitFor("The guide could not be loaded", substring = true)
        assertEquals("$server/missing.xml", CredentialVault(rule.activity).load()?.epgUrl)
        rule.onNodeWithContentDescription("Dismiss").performClick()
        // Dismiss removes the message.
        assertGone("The guide could not be loaded: 127.0.0.1 answered HTTP 404")

        // Forgetting the source clears the saved profile and the favourites, then returns to
        // onboarding.
        button("Forget source").performClick()
        waitFor("Connect a source")
        assertNull(CredentialVault(rule.activity).load())
        assertTrue(LibraryPreferences(ApplicationProvider.getApplicationContext()).favorites().isEmpty())
    }

    @Test
    fun forgettingTheSourceDuringALoadLeavesNoMessage() {
        // The guide request waits on a socket that never answers; closing it ends the load.
        ServerSocket(0).use { guide ->
            connectPlaylist()
            tab("Settings")
            field("EPG URL").performTextReplacement("http://127.0.0.1:${guide.localPort}/guide.xml")
            button("Save EPG URL").performClick()
            button("Forget source").performClick()
            waitFor("Connect a source")
        }
        // The wait gives the failed load time to finish after the source was forgotten, and the
        // check then shows that no dismissable message was left.
        Thread.sleep(1_000)
        rule.waitForIdle()
        rule.onNodeWithContentDescription("Dismiss").assertDoesNotExist()
    }
}
