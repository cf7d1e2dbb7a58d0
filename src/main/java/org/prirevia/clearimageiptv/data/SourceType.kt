/*
 * Names three source kinds, which SourceProfile stores by enum name in JSON.
 */
package org.prirevia.clearimageiptv.data

enum class SourceType {
    M3U_URL,
    M3U_FILE,
    XTREAM
}
