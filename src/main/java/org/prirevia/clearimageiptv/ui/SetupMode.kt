/*
 * Names the three ways a source can be configured.
 */
package org.prirevia.clearimageiptv.ui

enum class SetupMode { PLAYLIST_URL, PLAYLIST_FILE, XTREAM }
