/*
 * Two screens: a full-screen media player and a series episode browser. PlayerScreen builds one
 * ExoPlayer per item id and URL, hands it to a PlayerView through AndroidView, and feeds playback
 * errors through a listener into a state string that drives an error card with a Retry button. A
 * DisposableEffect keyed on that player releases it and clears the keep-screen-on flag when the
 * screen leaves composition or the item changes. SeriesScreen reads the parent and its episodes
 * from ClearImageUiState, derives season chips from the episode groups, filters the grid by the
 * chosen season and sends open and close actions to the view model.
 */
package org.prirevia.clearimageiptv.ui

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.os.Build
import android.view.WindowManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Favorite
import androidx.compose.material.icons.rounded.FavoriteBorder
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.MimeTypes
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.ui.PlayerView
import org.prirevia.clearimageiptv.R
import org.prirevia.clearimageiptv.data.IptvItem
import org.prirevia.clearimageiptv.data.MediaKind
import org.prirevia.clearimageiptv.ui.theme.ClearCoral
import org.prirevia.clearimageiptv.ui.theme.ClearCyan
import org.prirevia.clearimageiptv.ui.theme.ClearNavy
import org.prirevia.clearimageiptv.ui.theme.ClearNavyRaised

/**
 * Full-screen ExoPlayer screen with an overlay top bar and a playback error card.
 */
@Composable
fun PlayerScreen(
    item: IptvItem,
    favorite: Boolean,
    inPictureInPicture: Boolean,
    onBack: () -> Unit,
    onFavorite: () -> Unit,
    onEnterPictureInPicture: () -> Unit,
) {
    val context = LocalContext.current
    // Null when no Activity is found in the context chain; the window flag calls below then do
    // nothing because of the safe calls.
    val activity = context.findActivity()

    // An empty string means no error and hides the card; keying on item.id resets it when another
    // item is shown.
    var playbackError by remember(item.id) { mutableStateOf("") }
    // A new player is built whenever the id or URL changes; the previous one is released by the
    // DisposableEffect below, whose key is this player, so its onDispose runs for the old
    // instance.
    val player = remember(item.id, item.url) {
        // A blank user agent falls back to the app default. Connect waits up to 15 s and reads up
        // to 35 s, and redirects that switch between http and https are not followed.
        val httpFactory = DefaultHttpDataSource.Factory()
            .setUserAgent(item.userAgent.ifBlank { "ClearImageIPTV/1.0 (Android)" })
            .setConnectTimeoutMs(15_000)
            .setReadTimeoutMs(35_000)
            .setAllowCrossProtocolRedirects(false)
        // The Referer header is sent only when the item carries a non-blank referrer.
        if (item.referrer.isNotBlank()) {
            httpFactory.setDefaultRequestProperties(mapOf("Referer" to item.referrer))
        }
        // DefaultDataSource wraps the HTTP factory, so http(s) URIs use the agent, timeouts and
        // headers above while other URI schemes still resolve.
        val sourceFactory = DefaultMediaSourceFactory(context).setDataSourceFactory(
            DefaultDataSource.Factory(context, httpFactory),
        )
        ExoPlayer.Builder(context, DefaultRenderersFactory(context))
            .setMediaSourceFactory(sourceFactory)
            .build()
            .apply {
                // The query string is cut off only for the extension test, so
                // ".../live.m3u8?token=x" still counts as HLS; the URI itself keeps the full URL.
                val cleanUrl = item.url.substringBefore('?')
                val mediaItem = MediaItem.Builder()
                    .setUri(item.url)
                    .setMediaMetadata(
                        MediaMetadata.Builder()
                            .setTitle(item.name)
                            .setArtist(item.group)
                            .build(),
                    )
                    .apply {
                        // Force HLS when the path or the extension names an m3u8 playlist.
                        if (cleanUrl.endsWith(".m3u8", ignoreCase = true) ||
                            item.extension.equals("m3u8", ignoreCase = true)
                        ) {
                            // An explicit MIME type makes the media source factory build an HLS
                            // source instead of inferring the type from the URI.
                            setMimeType(MimeTypes.APPLICATION_M3U8)
                        }
                    }
                    .build()
                setMediaItem(mediaItem)
                // Set before prepare, so playback starts on its own as soon as enough media is
                // buffered; this runs once per player because it sits inside remember.
                playWhenReady = true
                prepare()
            }
    }

    DisposableEffect(player, activity) {
        val listener = object : Player.Listener {
            override fun onPlayerError(error: PlaybackException) {
                // Turns a code name such as ERROR_CODE_IO_NETWORK_CONNECTION_FAILED into "Error
                // code io network connection failed": underscores become spaces, everything is
                // lowercased, then the first letter is capitalized.
                playbackError = error.errorCodeName.replace('_', ' ').lowercase()
                    .replaceFirstChar { it.uppercase() }
            }
        }
        player.addListener(listener)
        // Keeps the display awake only while this effect is active; onDispose removes the flag
        // again.
        activity?.window?.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        onDispose {
            player.removeListener(listener)
            // Stop and release free the decoder and network resources; a released player cannot be
            // reused, which is why a key change builds a fresh one.
            player.stop()
            player.release()
            activity?.window?.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
    }

    // Disabled in picture-in-picture, so back presses there fall through to the default handling.
    BackHandler(onBack = onBack, enabled = !inPictureInPicture)
    Box(modifier = Modifier.fillMaxSize().background(Color.Black)) {
        // Radio has no video track, so a branded backdrop, a navy scrim at 68% alpha and the
        // station logo are drawn first; the PlayerView above has transparent backgrounds, so this
        // art shows through it.
        if (item.kind == MediaKind.RADIO) {
            Image(
                painter = painterResource(R.drawable.brand_hero),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            Box(Modifier.fillMaxSize().background(ClearNavy.copy(alpha = 0.68f)))
            NetworkImage(
                url = item.logoUrl,
                contentDescription = item.name,
                kind = MediaKind.RADIO,
                modifier = Modifier
                    .align(Alignment.Center)
                    .size(240.dp)
                    .clip(RoundedCornerShape(36.dp)),
            )
        }

        // The factory runs once per view, while update reassigns the player after a recomposition
        // that created a new player instance.
        AndroidView(
            factory = { viewContext ->
                PlayerView(viewContext).apply {
                    this.player = player
                    useController = true
                    controllerAutoShow = true
                    // Touches do not hide the controller.
                    controllerHideOnTouch = false
                    setShowBuffering(PlayerView.SHOW_BUFFERING_WHEN_PLAYING)
                    // The transparent shutter and background let the radio artwork behind the view
                    // stay visible.
                    setShutterBackgroundColor(android.graphics.Color.TRANSPARENT)
                    setBackgroundColor(android.graphics.Color.TRANSPARENT)
                    isFocusable = true
                    // The view takes focus so that key input such as a D-pad reaches the player
                    // controls.
                    requestFocus()
                }
            },
            update = { it.player = player },
            modifier = Modifier.fillMaxSize(),
        )

        // The overlay bar is left out in picture-in-picture, where the window is too small for it.
        if (!inPictureInPicture) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        Brush.verticalGradient(listOf(ClearNavy.copy(alpha = 0.92f), Color.Transparent)),
                    )
                    .statusBarsPadding()
                    .padding(horizontal = 12.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onBack) { BackIcon() }
                Column(Modifier.padding(start = 4.dp).weight(1f)) {
                    Text(
                        text = item.name,
                        style = MaterialTheme.typography.titleLarge,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Text(
                        text = item.group,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 1,
                    )
                }
                IconButton(onClick = onFavorite) {
                    Icon(
                        imageVector = if (favorite) Icons.Rounded.Favorite else Icons.Rounded.FavoriteBorder,
                        contentDescription = if (favorite) "Remove favorite" else "Add favorite",
                        tint = if (favorite) ClearCoral else Color.White,
                    )
                }
                // Picture-in-picture requires API 26 (O) or later, and the button is not offered
                // for radio.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                    item.kind != MediaKind.RADIO
                ) {
                    IconButton(onClick = onEnterPictureInPicture) { PipIcon() }
                }
            }
        }

        // The card needs a non-empty message and is also hidden in picture-in-picture.
        if (playbackError.isNotBlank() && !inPictureInPicture) {
            Surface(
                modifier = Modifier
                    .align(Alignment.Center)
                    .widthIn(max = 460.dp)
                    .padding(20.dp),
                shape = RoundedCornerShape(20.dp),
                color = ClearNavyRaised.copy(alpha = 0.96f),
            ) {
                Column(Modifier.padding(22.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("Playback issue", style = MaterialTheme.typography.headlineMedium)
                    Text(
                        text = playbackError,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 8.dp, bottom = 16.dp),
                    )
                    // Clearing the message first hides the card; prepare recovers the player from
                    // its error state and play resumes. A new failure sets the message again
                    // through the listener.
                    Button(
                        onClick = {
                            playbackError = ""
                            player.prepare()
                            player.play()
                        },
                    ) {
                        Text("Retry")
                    }
                }
            }
        }
    }
}

/**
 * Renders nothing when the state has no series parent. The chosen season lives in local state and
 * resets to "All" whenever the parent id or the episode list changes, so a stale filter never
 * survives a reload.
 */
@Composable
fun SeriesScreen(
    state: ClearImageUiState,
    isTelevision: Boolean,
    viewModel: ClearImageViewModel,
) {
    val parent = state.seriesParent ?: return
    var season by remember(parent.id, state.seriesEpisodes) { mutableStateOf("All") }
    // Groups are sorted by the digits they contain: "Season 2" gives 2 and "Season 10" gives 10,
    // so 2 comes first. Groups with no digits, or with too many digits to fit an Int, sort last.
    // Ties keep their first-seen order, and "All" always leads.
    val seasons = listOf("All") + state.seriesEpisodes.map { it.group }.distinct().sortedBy {
        it.filter(Char::isDigit).toIntOrNull() ?: Int.MAX_VALUE
    }
    // "All" shows every episode; any other value keeps only the episodes whose group matches it
    // exactly.
    val visible =
        if (season == "All") state.seriesEpisodes else state.seriesEpisodes.filter { it.group == season }
    BackHandler(onBack = viewModel::closeSeries)

    Column(Modifier.fillMaxSize().background(ClearNavy)) {
        // Television gets a taller header and larger artwork and type throughout.
        Box(Modifier.fillMaxWidth().height(if (isTelevision) 250.dp else 190.dp)) {
            Image(
                painter = painterResource(R.drawable.brand_hero),
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
            // The scrim runs from solid navy on the left to 45% alpha on the right, so the text
            // side stays readable over the hero image.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        listOf(ClearNavy, ClearNavy.copy(alpha = 0.45f)),
                    ),
                ),
            )
            Row(
                modifier = Modifier.statusBarsPadding().padding(16.dp).fillMaxSize(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = viewModel::closeSeries, modifier = Modifier.align(Alignment.Top)) { BackIcon() }
                NetworkImage(
                    url = parent.logoUrl,
                    contentDescription = null,
                    kind = MediaKind.SERIES,
                    modifier = Modifier
                        .size(if (isTelevision) 150.dp else 110.dp)
                        .clip(RoundedCornerShape(18.dp)),
                )
                Column(Modifier.padding(start = 18.dp).weight(1f)) {
                    Text(
                        parent.name,
                        style = if (isTelevision) {
                            MaterialTheme.typography.displaySmall
                        } else {
                            MaterialTheme.typography.headlineLarge
                        },
                    )
                    Text(
                        parent.group,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.padding(top = 4.dp),
                    )
                    // Counts every episode of the series, not just the filtered season.
                    Text(
                        "${state.seriesEpisodes.size} episodes",
                        color = ClearCyan,
                        modifier = Modifier.padding(top = 8.dp),
                    )
                }
            }
        }

        // Any non-empty episode list yields at least one group plus "All", so the chip row is
        // hidden only when there are no episodes.
        if (seasons.size > 1) {
            LazyRow(
                contentPadding = PaddingValues(horizontal = if (isTelevision) 30.dp else 16.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                items(seasons) { value ->
                    var focused by remember { mutableStateOf(false) }
                    FilterChip(
                        selected = season == value,
                        onClick = { season = value },
                        leadingIcon = if (season == value) {
                            { Icon(Icons.Rounded.Check, contentDescription = null, modifier = Modifier.size(16.dp)) }
                        } else null,
                        label = { Text(value) },
                        modifier = Modifier
                            .onFocusChanged { focused = it.hasFocus }
                            .scale(if (focused) 1.06f else 1f),
                    )
                }
            }
        }

        // The empty message waits until loading ends; while loading with no episodes, an empty
        // grid is shown instead.
        if (visible.isEmpty() && !state.isLoading) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text("No episodes available", color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
        } else {
            LazyVerticalGrid(
                columns = GridCells.Adaptive(if (isTelevision) 230.dp else 155.dp),
                contentPadding = PaddingValues(horizontal = if (isTelevision) 30.dp else 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(16.dp),
                horizontalArrangement = Arrangement.spacedBy(14.dp),
            ) {
                // Episode ids serve as lazy keys and must be unique within the visible list, since
                // the lazy grid does not accept duplicate keys. Progress is null for episodes with
                // no saved entry.
                items(visible, key = { it.id }) { episode ->
                    EpisodeCard(
                        item = episode,
                        progress = state.progress[episode.id],
                        onOpen = { viewModel.open(episode) },
                    )
                }
            }
        }
    }
}

/**
 * Follows baseContext through the ContextWrapper chain and returns the first Activity it meets, or
 * null once it reaches a context that is not a wrapper.
 */
private fun Context.findActivity(): Activity? {
    var current = this
    while (current is ContextWrapper) {
        if (current is Activity) return current
        current = current.baseContext
    }
    return null
}
