/*
 * Lists four media categories: live, movie, series and radio.
 */
package org.prirevia.clearimageiptv.data

enum class MediaKind {
    LIVE,
    MOVIE,
    SERIES,
    RADIO
}
