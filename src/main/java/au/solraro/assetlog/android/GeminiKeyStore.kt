package au.solraro.assetlog.android

import android.content.Context

/**
 * The user's own Gemini API key, kept on this device only (private app preferences). It is never
 * part of a backup or the shared data.
 */
class GeminiKeyStore(context: Context) {
    private val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** The saved key, or null when none is saved. */
    fun get(): String? = prefs.getString(KEY, null)

    /** Saves [key], trimmed; a failed write throws. */
    fun set(key: String) {
        check(prefs.edit().putString(KEY, key.trim()).commit()) { "Could not save the key" }
    }

    fun clear() {
        check(prefs.edit().remove(KEY).commit()) { "Could not clear the key" }
    }

    private companion object {
        const val PREFS = "gemini"
        const val KEY = "api_key"
    }
}
