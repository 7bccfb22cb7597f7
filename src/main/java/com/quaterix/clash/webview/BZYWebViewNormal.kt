/*
 * Opens the remote page given in the "url" extra inside a WebView, shows a progress bar while it
 * loads, and lets the back button step back through the WebView history before it closes the
 * screen. The client in wb sends payment and shopping app schemes to external apps and adds a
 * Referer header for one payment host. If the main page fails to load or hits a TLS error,
 * switchBaseUrl builds a recharge URL on another stored router host and loads it. isReloaded
 * limits that switch to once per screen.
 */
package com.quaterix.clash.webview

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.view.View
import android.webkit.SslErrorHandler
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ProgressBar
import androidx.appcompat.app.AppCompatActivity
import com.quaterix.clash.R
import com.quaterix.clash.net.http.NetService
import com.quaterix.clash.util.StatusBarUtils
import com.quaterix.clash.view.RxToast
import com.tencent.mmkv.MMKV
import com.yingmao.clash.common.log.Log

class BZYWebViewNormal : AppCompatActivity() {
    private lateinit var url: String
    private lateinit var webView: WebView
    private lateinit var wv_pb: ProgressBar
    /**
     * Both error callbacks check this flag, and switchBaseUrl sets it before doing anything else,
     * so a failure on the fallback host does not start another switch.
     */
    var isReloaded = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        StatusBarUtils.with(this).init()
        setContentView(R.layout.web_normal_layout)
        initView()
    }

    private fun initView() {
        // The extra is required, and starting this screen without it throws.
        url = intent.getStringExtra("url")!!
        webView = findViewById(R.id.webView)
        wv_pb = findViewById(R.id.wv_pb)
        findViewById<View>(R.id.iv_webview_back).setOnClickListener {
            Log.d("canGoBack==>" + webView.canGoBack())
            if (webView.canGoBack()) {
                webView.goBack()
            } else finish()
        }
        setWebView()
    }

    /**
     * 加载远程网页
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun setWebView() {
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            // Plain-http subresources inside an https page are blocked.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }
        webView.webViewClient = wb
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                wv_pb.progress = newProgress
            }
        }
        Log.d("webView 加载url:${url}")
        webView.loadUrl(url)
    }

    /**
     * Chooses the other host. With stored hosts {A, B} and current host A, r ends up as B. When
     * several stored hosts differ from the current one, the last one in the set's iteration order
     * wins. If every stored host equals the current one, r stays blank and nothing is loaded.
     */
    private fun switchBaseUrl() {
        isReloaded = true
        val kv = MMKV.defaultMMKV()
        val currentHost = NetService.currentUrl
        // A missing key reads as an empty set, so the method returns early without loading
        // anything.
        val routerHost = kv.decodeStringSet("router_host", HashSet<String>())
        if (routerHost.isNullOrEmpty()) return
        Log.d("routerHost==>$routerHost, currentHost==>$currentHost}")
        var r = ""
        routerHost.forEach {
            if (it != currentHost) {
                Log.d("go new url r==>$it")
                r = it
            }
        }
        if (!r.isBlank()) {
            Log.d("go reload")
            // Each query value is URI-encoded, any missing key is read as an empty string, and d
            // is always 2.
            val url = r + "/78zccgy0nsgknh9n4/" + "recharge?a=" + Uri.encode(kv.decodeString("remember_username", "")) +
                    "&b=" + Uri.encode(kv.decodeString("user_id", "")) + "&c=" + Uri.encode(kv.decodeString("ph_token", "")) + "&d=" + 2
            webView.loadUrl(url)
        }
    }


    val wb: WebViewClient = object : WebViewClient() {
        // Returning true stops the WebView from loading the URL itself, and false lets it load
        // normally. Any scheme that no branch matches is swallowed without being loaded.
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            when {
                url!!.startsWith("weixin://") -> {
                    try {
                        // If no app can handle the scheme, startActivity throws; the exception is
                        // caught here and reported with a toast.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        RxToast.showToast("该手机没有安装微信")
                    }
                    return true
                }
                url.startsWith("alipays://") or url.startsWith("alipay") -> {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                        RxToast.showToast("该手机没有安装支付宝")
                    }
                    return true
                }
                url.startsWith("openapp.jdmobile://") -> {
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
                    } catch (e: Exception) {
                    }
                    return true
                }
                // Web links load in place. Only links containing wx.tenpay.com are reloaded with
                // an explicit Referer header, and their original navigation is cancelled.
                url.startsWith("http") or url.startsWith("https") -> {
                    //增加referer
                    if (url.contains("wx.tenpay.com")) {
                        val extraHeaders: MutableMap<String, String> = HashMap(1)
                        extraHeaders["Referer"] = "http://www.baidu.com"
                        view!!.loadUrl(url, extraHeaders)
                        return true
                    }
                    return false
                }
                else -> return true
            }
        }

        override fun onReceivedError(
            view: WebView?,
            request: WebResourceRequest?,
            error: WebResourceError?
        ) {
            super.onReceivedError(view, request, error)
            Log.d("onReceivedError")
            // Only the page itself falling over switches host; a failed image or script does not.
            if (!isReloaded && request?.isForMainFrame == true) switchBaseUrl()
        }

        override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
            Log.e("===:ssl error:${error.url}")
            // Cancelling stops the page from continuing over the failed certificate, and the host
            // switch is tried instead.
            handler.cancel()
            if (!isReloaded) switchBaseUrl()
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            Log.d("onPageStarted")
            // The bar is shown when each page starts and hidden again in onPageFinished. In
            // between, its value comes from the chrome client's onProgressChanged.
            wv_pb.visibility = View.VISIBLE
        }

        override fun onPageFinished(view: WebView, url: String?) {
            Log.d("onPageFinished")
            wv_pb.visibility = View.GONE
        }
    }


}
