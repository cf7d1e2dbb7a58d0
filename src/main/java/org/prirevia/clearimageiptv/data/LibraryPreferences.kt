/*
 * Keeps favorite ids as a string set and recent ids as one pipe-joined string, both in a single
 * private preferences file. Each update rereads the stored value, writes the change asynchronously
 * with apply, and returns the new value.
 */
package org.prirevia.clearimageiptv.data

import android.content.Context
import android.content.SharedPreferences

// =============================================================================
//  PERSISTENT LIBRARY STATE
// =============================================================================

class LibraryPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("clear_image_library", Context.MODE_PRIVATE)

    fun favorites(): Set<String> = prefs.getStringSet("favorites", emptySet())?.toSet().orEmpty()

    fun setFavorite(id: String, favorite: Boolean): Set<String> {
        // Edits a copy, so the set held by the preferences object is never mutated.
        val next = favorites().toMutableSet()
        if (favorite) next.add(id) else next.remove(id)
        prefs.edit().putStringSet("favorites", next).apply()
        return next
    }

    fun recent(): List<String> = prefs.getString("recent", "").orEmpty()
        .split('|')
        .filter(String::isNotBlank)

    fun markRecent(id: String): List<String> {
        // Moves the id to the front without duplicating it and keeps at most 20: with recent
        // b,a,c, marking a gives a,b,c.
        val next = (listOf(id) + recent().filterNot { it == id }).take(20)
        prefs.edit().putString("recent", next.joinToString("|")).apply()
        return next
    }

    fun clear() {
        prefs.edit().clear().apply()
    }
}
