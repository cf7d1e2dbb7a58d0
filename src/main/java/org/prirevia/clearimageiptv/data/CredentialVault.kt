package org.prirevia.clearimageiptv.data

import android.content.Context

// =============================================================================
//  SAVED SOURCE
// =============================================================================

/**
 * Keeps the one saved source profile in the app's private storage, as SourceProfile.toJson().
 */
class CredentialVault(context: Context) {
    private val prefs = context.getSharedPreferences("clear_image_source", Context.MODE_PRIVATE)

    /**
     * Nothing saved, or a value that no longer reads as a profile, gives null.
     */
    fun load(): SourceProfile? = prefs.getString("profile", null)
        ?.let { runCatching { SourceProfile.fromJson(it) }.getOrNull() }

    fun save(profile: SourceProfile) {
        prefs.edit().putString("profile", profile.toJson()).apply()
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
