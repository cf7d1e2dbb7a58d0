/*
 * Holds one source's settings and round-trips them through a JSON string, with fromJson filling
 * defaults for any missing key.
 */
package org.prirevia.clearimageiptv.data

import org.json.JSONObject

data class SourceProfile(
    val id: String = "primary",
    val name: String,
    val type: SourceType,
    val playlistUrl: String = "",
    val localUri: String = "",
    val serverUrl: String = "",
    val username: String = "",
    val password: String = "",
    val epgUrl: String = ""
) {
    val usesCleartext: Boolean
        get() = listOf(playlistUrl, serverUrl, epgUrl)
            .any { it.isNotBlank() && it.trim().startsWith("http://", ignoreCase = true) }

    /**
     * Stores type by its enum name so that fromJson can rebuild it with valueOf.
     */
    fun toJson(): String = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("type", type.name)
        put("playlistUrl", playlistUrl)
        put("localUri", localUri)
        put("serverUrl", serverUrl)
        put("username", username)
        put("password", password)
        put("epgUrl", epgUrl)
    }.toString()

    companion object {
        // Missing keys give id "primary", name "My playlist" and empty strings elsewhere; an
        // unknown type makes valueOf throw, which runCatching turns into M3U_URL, but malformed
        // JSON still throws.
        fun fromJson(raw: String): SourceProfile {
            val json = JSONObject(raw)
            return SourceProfile(
                id = json.optString("id", "primary"),
                name = json.optString("name", "My playlist"),
                type = runCatching { SourceType.valueOf(json.optString("type", SourceType.M3U_URL.name)) }
                    .getOrDefault(SourceType.M3U_URL),
                playlistUrl = json.optString("playlistUrl"),
                localUri = json.optString("localUri"),
                serverUrl = json.optString("serverUrl"),
                username = json.optString("username"),
                password = json.optString("password"),
                epgUrl = json.optString("epgUrl")
            )
        }
    }
}
