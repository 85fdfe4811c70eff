/*
 * The app's start: shows the site that CurrentUrlResolver picks in a web view, with a progress bar
 * while a page loads and pull-to-reload, and lets UpdateChecker offer a newer APK.
 */
package com.lorsatix.app

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

class MainActivity : AppCompatActivity() {

    @SuppressLint("SetJavaScriptEnabled")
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
                progress.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
            }
        }
        swipe.setOnRefreshListener { web.reload() }

        // resolve blocks on the network, so it runs off the main thread.
        Thread {
            val url = CurrentUrlResolver.resolve(this)
            runOnUiThread { web.loadUrl(url) }
        }.start()
        UpdateChecker.check(this)
    }
}
