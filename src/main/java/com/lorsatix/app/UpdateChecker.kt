/*
 * Polls a fixed update endpoint on a background thread and, when the reported versionCode is above
 * 6, offers an APK download link in a dialog. check does the network work and parsing off the main
 * thread, checks the link through CurrentUrlResolver.normalize, then passes to show on the UI
 * thread. show builds the message and dialog. Its download button opens the link with ACTION_VIEW,
 * so the download itself is left to whatever app handles the link. Every failure ends quietly with
 * no dialog.
 */
package com.lorsatix.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject

/**
 * Checks if a newer APK is available. The endpoint is read
 * from R.string.update_url.
 *
 * Expected JSON:
 *   { "versionCode": 7, "versionName": "1.0.7",
 *     "changelog": "…", "apkUrl": "https://…/LorsaTix.apk", "forceUpdate": false }
 *
 * If forceUpdate=true, the update dialog cannot be dismissed.
 * Runs on a background thread.
 */
object UpdateChecker {

    fun check(activity: Activity) {
        Thread {
            try {
                val url = activity.getString(R.string.update_url)
                // Fallback APK URL if the endpoint does not include one:
                // derived from the update endpoint's host.
                val updateUri = Uri.parse(url)

                val conn = URL(url).openConnection() as HttpURLConnection
                conn.connectTimeout = 8000
                conn.readTimeout = 8000
                conn.setRequestProperty("Accept", "application/json")
                conn.setRequestProperty("User-Agent", "LorsaTixApp/1.0.5")
                // return@Thread only ends this lambda, so the thread finishes without showing
                // anything.
                val json = try {
                    if (conn.responseCode != 200) return@Thread
                    conn.inputStream.bufferedReader().use { it.readText() }
                } finally { conn.disconnect() }
                val obj = JSONObject(json)
                // A missing versionCode defaults to 0, which the next check turns away.
                val latest = obj.optInt("versionCode", 0)
                val force = obj.optBoolean("forceUpdate", false)

                // A reported 7 goes on to the dialog; 6 or lower stops here.
                if (latest <= BuildConfig.VERSION_CODE) return@Thread  // already on latest

                // These defaults apply only when the key is absent.
                val versionName = obj.optString("versionName", latest.toString())
                val changelog = obj.optString("changelog", "")
                val apkUrl = CurrentUrlResolver.normalize(
                    obj.optString(
                        "apkUrl",
                        "${updateUri.scheme}://${updateUri.host}/downloads/LorsaTix.apk"
                    )
                ) ?: return@Thread

                activity.runOnUiThread {
                    // The activity may have finished while the request ran, and a dialog on a
                    // finishing activity can fail to attach its window.
                    if (activity.isFinishing) return@runOnUiThread
                    show(activity, versionName, changelog, apkUrl, force)
                }
            } catch (e: Exception) {
                // Silent: if there is no network or update server, keep working normally.
            }
        }.start()
    }

    private fun show(
        activity: Activity,
        versionName: String,
        changelog: String,
        apkUrl: String,
        force: Boolean
    ) {
        val msg = buildString {
            append(activity.getString(R.string.update_message, versionName))
            if (changelog.isNotBlank()) {
                append("\n\n").append(changelog)
            }
        }
        val builder = AlertDialog.Builder(activity)
            .setTitle(R.string.update_title)
            .setMessage(msg)
            .setCancelable(!force)
            .setPositiveButton(R.string.update_download) { _, _ ->
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))
                // If no app can open the link, the tap does nothing.
                try { activity.startActivity(intent) } catch (_: ActivityNotFoundException) {}
            }
        if (!force) {
            // A null listener means the button only closes the dialog.
            builder.setNegativeButton(R.string.update_later, null)
        }
        val dialog = builder.show()
        // Forced, the download tap leaves the dialog up.
        if (force) dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            try { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(apkUrl))) } catch (_: ActivityNotFoundException) {}
        }
    }
}
