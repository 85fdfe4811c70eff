/*
 * Picks the URL to load at launch by a plain GET of one fixed endpoint, falling back to the last
 * good URL saved in private preferences and then to the bundled start URL. resolve calls fetch,
 * which reads the JSON "url" field and passes it through normalize. Only a non-null result is
 * saved and returned. normalize is public, so other code can use the same https check.
 */
package com.lorsatix.app

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import org.json.JSONObject

/**
 * Resolves which URL the app should LOAD at launch.
 *
 * Resolution, fail-open at every step:
 *   1. Ask [R.string.current_url_endpoint] for the live URL (short timeout).
 *   2. On success remember it; on failure reuse the remembered one.
 *   3. With nothing remembered, load [R.string.start_url].
 *
 * It never randomizes and never "tries" alternate domains: the only thing
 * it does is a plain GET of the one fixed endpoint.
 */
object CurrentUrlResolver {

    private const val PREFS = "lorsatix"
    private const val KEY = "last_good_url"
    private const val TIMEOUT_MS = 2500

    fun resolve(context: Context): String {
        val bundled = context.getString(R.string.start_url)
        // This is read before the fetch, so the fallback is the value saved by an earlier launch.
        val remembered = prefs(context).getString(KEY, null)

        // This call blocks for up to about five seconds, so resolve belongs off the main thread.
        // On the main thread Android throws NetworkOnMainThreadException, fetch catches it, and
        // resolve silently falls back.
        fetch(context.getString(R.string.current_url_endpoint))?.let { live ->
            prefs(context).edit().putString(KEY, live).apply()
            return live
        }

        // A blank saved value counts as absent, so the bundled URL is used.
        return if (!remembered.isNullOrBlank()) remembered else bundled
    }

    private fun fetch(endpoint: String): String? {
        var conn: HttpURLConnection? = null
        return try {
            conn = URL(endpoint).openConnection() as HttpURLConnection
            conn.connectTimeout = TIMEOUT_MS
            conn.readTimeout = TIMEOUT_MS
            conn.instanceFollowRedirects = true
            conn.setRequestProperty("Accept", "application/json")
            conn.setRequestProperty("Cache-Control", "no-store")
            conn.setRequestProperty("User-Agent", "LorsaTixApp/1.0.5")
            // Any status other than 200 gives null, and the finally block still disconnects.
            if (conn.responseCode != 200) return null

            val json = conn.inputStream.bufferedReader().use { it.readText() }
            // A missing "url" key gives an empty string, which normalize turns into null.
            // Malformed JSON throws and is caught below.
            normalize(JSONObject(json).optString("url"))
        } catch (e: Exception) {
            null // any failure -> caller falls back to the last one that worked
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Accepts only an https URL whose host is a plain dotted name and
     * rebuilds it as `https://host/path?query`; anything else yields null.
     */
    fun normalize(raw: String?): String? {
        if (raw.isNullOrBlank()) return null
        return try {
            val u = URL(raw.trim())
            if (u.protocol != "https") return null
            // The trim removes dots at either end and the host is lowercased, so "Example.COM."
            // becomes "example.com".
            val host = u.host?.trim('.')?.lowercase(Locale.ROOT) ?: return null
            // This rejects single-label hosts such as "localhost".
            if (!host.contains('.')) return null
            if (!host.all { it.isLetterOrDigit() || it == '.' || it == '-' }) return null
            val path = if (u.path.isNullOrBlank()) "/" else u.path
            val query = if (u.query.isNullOrBlank()) "" else "?${u.query}"
            "https://$host$path$query"
        } catch (e: Exception) {
            null
        }
    }

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
}
