/*
 * Shows the payment page from the "payUrl" extra in a WebView and hands its web URLs to the Alipay
 * SDK. Before loading, it copies the stored username, in e-mail form, to the clipboard and shows a
 * tip asking the user to paste it into the page's form. The tip card can be hidden with the
 * "needShowTip" extra. The SDK's result callback shows a toast and, for most codes, finishes the
 * screen; on success it sets result 1001 so the caller can react.
 */
package com.quaterix.clash.webview

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.alipay.sdk.app.PayTask
import com.quaterix.clash.R
import com.quaterix.clash.view.RxToast
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV

class BZYWebViewOther : AppCompatActivity() {
    private lateinit var webView: WebView
    private lateinit var tv_username_tip: TextView
    private lateinit var card_tip: CardView

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bzy_wvother_at_layout)
        initView()
    }

    private fun initView() {
        webView = findViewById(R.id.webView)
        tv_username_tip = findViewById(R.id.tv_username_tip)
        card_tip = findViewById(R.id.card_tip)
        val payUrl = intent.getStringExtra("payUrl")
        // The default is true, so the tip shows unless the caller passes false.
        val needShowTip = intent.getBooleanExtra("needShowTip", true)
        if (!needShowTip) {
            card_tip.visibility = View.GONE
        }
        // An account that is already an e-mail address is copied as it is.
        val name = MMKV.defaultMMKV().decodeString("remember_username").orEmpty()
        val username = if (name.isEmpty() || name.contains("@")) name else "$name@mail.example"
        val clipboardManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboardManager.setPrimaryClip(ClipData.newPlainText("name", username))
        tv_username_tip.text =
            "说明：已将您的虚拟账号 $username 复制到剪切板，请粘贴到下面邮箱或者姓名输入框中。有充值问题请联系客服。"
        Log.e("data", "跳转地址：$payUrl")
        setWebView(payUrl)
        // setWebView has to run before this line so that its settings and client apply to the
        // first load. A missing payUrl throws here.
        webView.loadUrl(payUrl!!)
    }

    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun setWebView(payUrl: String?) {
        Logger.d("跳转支付页面：$payUrl")
        WebView.setWebContentsDebuggingEnabled(applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            }
        }
        webView.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, url: String) =
                if (url.startsWith("http") || url.startsWith("https")) {
                    val payTask = PayTask(this@BZYWebViewOther)
                    val isIntercepted = payTask.payInterceptorWithUrl(url, true) {
                        Logger.d("支付结果返回:${it.resultCode} : ${it.returnUrl}")
                        // The callback shows toasts and may finish the activity, so its work is
                        // posted to the UI thread.
                        runOnUiThread {
                            // Codes with no case here leave the screen open silently, and "5000"
                            // only shows a toast without closing.
                            when (it.resultCode) {
                                "4000" -> {
                                    RxToast.error("订单支付失败")
                                    finish()
                                }
                                "5000" -> RxToast.error("重复的请求")
                                "6001" -> {
                                    RxToast.warning("已取消支付")
                                    finish()
                                }
                                "6002" -> {
                                    RxToast.error("网络连接出错")
                                    finish()
                                }
                                "9000" -> {
                                    Log.e("data", "支付宝支付成功");
                                    setResult(1001)
                                    finish()
                                }
                            }
                        }
                    }
                    // When the SDK does not take the URL, it loads in this same WebView. True is
                    // returned in every case, and non-web schemes are blocked outright.
                    if (!isIntercepted) {
                        view.loadUrl(url)
                    }
                    true
                } else true
        }
    }

}
