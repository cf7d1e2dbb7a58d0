/*
 * One guide entry keyed by channel id, with a start time, an optional end time and descriptive
 * text.
 */
package org.prirevia.clearimageiptv.data

data class EpgProgram(
    val channelId: String,
    val startMillis: Long,
    val endMillis: Long? = null,
    val title: String,
    val subtitle: String = "",
    val description: String = "",
    val categories: List<String> = emptyList()
)
