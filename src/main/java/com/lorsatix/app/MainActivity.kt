/*
 * The app's start: shows the site that CurrentUrlResolver picks, with load progress, pull-to-reload,
 * downloads and file inputs, and lets UpdateChecker offer a newer APK.
 */
package com.lorsatix.app

import android.app.DownloadManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Environment
import android.view.View
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * Hosts one WebView. onCreate wires the clients and listeners, and file chooser answers come back
 * through onActivityResult, linked to the page by pickCallback.
 */
class MainActivity : AppCompatActivity() {

    /** The page's file input that waits for the chooser's answer. */
    private var pickCallback: ValueCallback<Array<Uri>>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        val web = findViewById<WebView>(R.id.web)
        val swipe = findViewById<SwipeRefreshLayout>(R.id.swipe)
        val progress = findViewById<ProgressBar>(R.id.progress)

        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        web.webViewClient = object : WebViewClient() {
            override fun onPageFinished(view: WebView, url: String?) {
                swipe.isRefreshing = false
            }
        }
        web.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {
                progress.progress = newProgress
                // For example, 40 shows the bar at 40, while 100 or more hides it until the next
                // load reports less.
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }

            override fun onShowFileChooser(
                view: WebView, callback: ValueCallback<Array<Uri>>, params: FileChooserParams
            ): Boolean {
                // Only one input can wait at a time. An earlier one is answered with null before
                // it is replaced, so that page never waits for an answer that can no longer
                // arrive.
                pickCallback?.onReceiveValue(null)
                pickCallback = callback
                val chooser = Intent.createChooser(params.createIntent(), getString(R.string.choose_file))
                startActivityForResult(chooser, PICK_FILE)
                // Returning true tells WebView the app now owns the callback and will answer it in
                // onActivityResult.
                return true
            }
        }
        web.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            val name = URLUtil.guessFileName(url, contentDisposition, mimeType)
            getSystemService(DownloadManager::class.java).enqueue(
                DownloadManager.Request(Uri.parse(url))
                    .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
            )
            Toast.makeText(this, R.string.download_started, Toast.LENGTH_SHORT).show()
        }
        swipe.setOnRefreshListener { web.reload() }

        // resolve blocks on the network, so it runs off the main thread.
        Thread {
            val url = CurrentUrlResolver.resolve(this)
            // WebView must be touched on the UI thread, so only the lookup stays on the background
            // thread.
            runOnUiThread { web.loadUrl(url) }
        }.start()
        // Called straight after the lookup thread starts, without waiting for it.
        UpdateChecker.check(this)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != PICK_FILE) return
        // A cancelled pick answers null, so the page's input can be used again.
        pickCallback?.onReceiveValue(data?.data?.takeIf { resultCode == RESULT_OK }?.let { arrayOf(it) })
        pickCallback = null
    }

    private companion object {
        const val PICK_FILE = 1
    }
}
