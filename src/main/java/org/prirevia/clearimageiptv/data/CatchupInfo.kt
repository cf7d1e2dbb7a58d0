package org.prirevia.clearimageiptv.data

/**
 * Catch-up attributes of a playlist entry: type (catchup, or "timeshift"), source URL template,
 * and the number of days, null when absent.
 */
data class CatchupInfo(
    val type: String = "",
    val source: String = "",
    val days: Int? = null
)
