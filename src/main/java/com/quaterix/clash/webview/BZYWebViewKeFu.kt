/*
 * Shows a support chat page that is bundled in the app's assets inside a WebView, with a back
 * button that closes the screen. onCreate inflates the layout and calls initView, which wires the
 * button, configures the WebView and starts a five-second timer. The page's updateStatus() script
 * is called from two places. The timer calls it once when it ends, and the WebView client calls it
 * whenever one of two watched resources loads.
 */
package com.quaterix.clash.webview

import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import com.quaterix.clash.R
import com.quaterix.clash.util.StatusBarUtils
import com.yingmao.clash.common.log.Log

class BZYWebViewKeFu : AppCompatActivity() {
    private lateinit var webView: WebView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bzy_kefu_webview_layout)
        initView()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        StatusBarUtils.with(this).init()
    }

    private fun initView() {
        findViewById<View>(R.id.iv_back).setOnClickListener { finish() }
        webView = findViewById(R.id.webView)
        setWebView()
        countDown()
    }

    private fun countDown() {
        // Only onFinish does anything, and the one-second ticks are ignored, so this amounts to a
        // single script call five seconds after the screen opens.
        object : CountDownTimer(5000L, 1000) {
            override fun onTick(millisUntilFinished: Long) {
            }

            override fun onFinish() {
                Log.d("onFinish")
                webView.evaluateJavascript("updateStatus()", null)
            }
        }.start()
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebView() {
        // Remote inspection of page contents is turned on only when the app is built as
        // debuggable.
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // File access stays on because the page is loaded from a file URL under android_asset.
        webSettings.allowFileAccess = true

        webView.webViewClient = object : WebViewClient() {
            override fun onLoadResource(view: WebView, url: String) {
                // The match is by substring, so any resource whose URL contains either prefix
                // triggers the script call, and this can happen several times for one page.
                if (url.contains("https://image.crisp.chat/avatar/website")
                    || url.contains("https://client.crisp.chat/static/javascripts/locales")
                ) {
                    webView.evaluateJavascript("updateStatus()", null)
                }
            }
        }
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView, newProgress: Int) {}
        }
        webView.loadUrl("file:///android_asset/kefu.html")
    }
}
