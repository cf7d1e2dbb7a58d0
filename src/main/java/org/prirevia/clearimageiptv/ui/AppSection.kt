/*
 * Enumerates the top-level screens; ClearImageUiState maps each to a media kind.
 */
package org.prirevia.clearimageiptv.ui

enum class AppSection { HOME, LIVE, MOVIES, SHOWS, RADIO, GUIDE, SETTINGS }
