/*
 * Bundles parsed items, EPG URLs, warnings and an HLS-manifest flag, defaulting empty.
 */
package org.prirevia.clearimageiptv.data

data class PlaylistParseResult(
    val items: List<IptvItem>,
    val epgUrls: List<String> = emptyList(),
    val warnings: List<String> = emptyList(),
    val isHlsManifest: Boolean = false
)
