package org.prirevia.clearimageiptv.data

// =============================================================================
//  DATA MODELS
// =============================================================================

data class IptvItem(
    val id: String,
    val name: String,
    val url: String,
    val logoUrl: String = "",
    val group: String = "Uncategorized",
    val kind: MediaKind,
    val epgId: String = "",
    val channelNumber: String = "",
    val seriesId: String = "",
    val extension: String = "",
    val userAgent: String = "",
    val referrer: String = "",
    val catchup: CatchupInfo? = null,
)
