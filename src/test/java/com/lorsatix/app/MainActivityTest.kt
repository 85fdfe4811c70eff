package com.lorsatix.app

import android.app.Activity
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface.*
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /** The server stand-in's status and body per path. */
    private val answers = HashMap<String, Pair<Int, String>>()
    /**
     * Created fresh in startServer and stopped in stopServer, because every test binds the same
     * fixed port.
     */
    private lateinit var server: HttpServer

    @Before
    fun startServer() {
        // Backlog 0 lets the system choose the default queue length.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 8080), 0)
        server.createContext("/") { exchange ->
            val (status, body) = answers[exchange.requestURI.path] ?: (404 to "")
            // A length of 0 means a chunked body of any size, which lets the body below be written
            // without counting bytes.
            exchange.sendResponseHeaders(status, 0)
            exchange.responseBody.use { it.write(body.toByteArray()) }
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    /**
     * setup() runs the activity through create, start and resume, so onCreate has already started
     * the lookup thread and the update check.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /** Idles the main looper until [done] holds, two seconds at most. */
    private fun idleUntil(done: () -> Boolean): Boolean {
        // 100 rounds of about 20 ms give roughly two seconds for background work to post back to
        // the looper. False means it timed out.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return true
            Thread.sleep(20)
        }
        return false
    }

    private fun dialogShown() = idleUntil { ShadowDialog.getLatestDialog() != null }

    /**
     * The cast only holds after dialogShown has returned true.
     */
    private val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun launchLoadsStubSiteAndOffersStubUpdate() {
        answers["/current-url.json"] = 200 to File("stubs/current-url.json").readText()
        answers["/update.json"] = 200 to File("stubs/update.json").readText()
        val activity = launch()
        val web = shadowOf(activity.findViewById<WebView>(R.id.web))

        assertTrue(idleUntil { web.lastLoadedUrl != null })
        assertEquals("https://example.com/path?q=1", web.lastLoadedUrl)
        assertEquals(web.lastLoadedUrl, activity.getSharedPreferences("lorsatix", Context.MODE_PRIVATE)
            .getString("last_good_url", null))

        assertTrue(dialogShown())
        assertEquals("Update available", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals("Version 1.0.7 is ready to install.\n\nFaster start and smaller downloads.",
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        assertTrue(shadowOf(dialog).isCancelable)
        assertEquals("Later", dialog.getButton(BUTTON_NEGATIVE).text)
        // Idling after the click lets the ACTION_VIEW intent for the APK be recorded as the next
        // started activity.
        dialog.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.com/downloads/LorsaTix-1.0.7.apk", intent.dataString)
    }

    @Test
    fun resolveFallsBackToRememberedThenBundledUrl() {
        val context = RuntimeEnvironment.getApplication()
        val prefs = context.getSharedPreferences("lorsatix", Context.MODE_PRIVATE)
        assertEquals("https://example.com/", CurrentUrlResolver.resolve(context))
        prefs.edit().putString("last_good_url", " ").commit()
        assertEquals("https://example.com/", CurrentUrlResolver.resolve(context))

        prefs.edit().putString("last_good_url", "https://remembered.example.org/").commit()
        // A server error, broken JSON, an http URL and a missing url field each fall back to the
        // remembered URL.
        for (answer in listOf(500 to """{"url":"https://other.example.org/"}""", 200 to "{not json",
                200 to """{"url":"http://other.example.org/"}""", 200 to "{}")) {
            answers["/current-url.json"] = answer
            assertEquals("https://remembered.example.org/", CurrentUrlResolver.resolve(context))
        }
    }

    @Test
    fun normalizeAcceptsOnlyHttpsWithDottedPlainHost() {
        assertNull(CurrentUrlResolver.normalize("http://example.com/"))
        assertNull(CurrentUrlResolver.normalize("https://localhost/"))
        assertNull(CurrentUrlResolver.normalize("https://exa_mple.com/"))
        assertNull(CurrentUrlResolver.normalize("not a url"))
        // A bare host gains a trailing slash, and surrounding spaces are trimmed away.
        assertEquals("https://example.com/", CurrentUrlResolver.normalize("https://example.com"))
        assertEquals("https://example.com/a?b=1", CurrentUrlResolver.normalize(" https://example.com/a?b=1 "))
    }

    @Test
    fun forcedUpdateHasNoLaterAndCannotBeCancelled() {
        answers["/update.json"] = 200 to """{"versionCode":7,"apkUrl":"https://example.com/a.apk","forceUpdate":true}"""
        val activity = launch()
        assertTrue(dialogShown())
        assertFalse(shadowOf(dialog).isCancelable)
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEGATIVE).visibility)
        dialog.getButton(BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // A forced update keeps the dialog open after the install button starts the download view.
        assertTrue(dialog.isShowing)
        assertEquals("https://example.com/a.apk", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun noUpdateDialogForCurrentVersionOrWithoutHttpsApk() {
        answers["/update.json"] = 200 to """{"versionCode":6,"apkUrl":"https://example.com/a.apk"}"""
        launch()
        // Here versionCode 6 gets no dialog while 7 does, and dialogShown waits its full two
        // seconds before returning false.
        assertFalse(dialogShown())
        // The fallback APK URL takes the endpoint's http scheme, which normalize refuses.
        answers["/update.json"] = 200 to """{"versionCode":7}"""
        launch()
        assertFalse(dialogShown())
    }

    @Test
    fun progressFollowsPageLoadAndPullReloads() {
        val activity = launch()
        val web = activity.findViewById<WebView>(R.id.web)
        val progress = activity.findViewById<ProgressBar>(R.id.progress)
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(40, progress.progress)
        shadowOf(web).webChromeClient.onProgressChanged(web, 100)
        assertEquals(View.GONE, progress.visibility)

        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipe)
        swipe.isRefreshing = true
        // No public getter exposes the refresh listener, so the private mListener field is read by
        // reflection. This breaks if the library renames that field.
        val pull = SwipeRefreshLayout::class.java.getDeclaredField("mListener")
            .apply { isAccessible = true }.get(swipe) as SwipeRefreshLayout.OnRefreshListener
        pull.onRefresh()
        assertEquals(1, shadowOf(web).reloadInvocations)
        shadowOf(web).webViewClient.onPageFinished(web, "https://example.com/")
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun pageDownloadGoesToDownloadManagerUnderDownloads() {
        val activity = launch()
        val web = activity.findViewById<WebView>(R.id.web)
        shadowOf(web).downloadListener.onDownloadStart("https://example.com/get?id=3", "agent",
            "attachment; filename=\"report.pdf\"", "application/pdf", 10)
        val downloads = shadowOf(activity.getSystemService(DownloadManager::class.java))
        val request = shadowOf(downloads.getRequest(0))
        assertEquals("https://example.com/get?id=3", request.uri.toString())
        // guessFileName takes report.pdf from the Content-Disposition header, and
        // DIRECTORY_DOWNLOADS puts the file under Download.
        assertTrue(request.destination.toString().endsWith("/Download/report.pdf"))
        assertEquals("Download started", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun fileInputGetsThePickOrNull() {
        val activity = launch()
        val web = activity.findViewById<WebView>(R.id.web)
        val chrome = shadowOf(web).webChromeClient
        val params = object : WebChromeClient.FileChooserParams() {
            override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT).setType("image/*")
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
        }
        val picked = ArrayList<List<Uri>?>()
        // Each answer the page gets is recorded as a list, or as null when the pick is cancelled
        // or replaced.
        fun pick() = assertTrue(chrome.onShowFileChooser(web, { picked.add(it?.toList()) }, params))

        pick()
        val chooser = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        assertEquals("Choose a file", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        val photo = Uri.parse("content://media/photo.png")
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, Intent().setData(photo))
        assertEquals(listOf(listOf(photo)), picked)

        // A second input while one waits answers the first with null; a cancelled pick gives null.
        pick()
        pick()
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null)
        assertEquals(listOf(listOf(photo), null, null), picked)
    }
}
