/*
 * Shows a payment web page whose address arrives in the "payUrl" intent extra. Before showing it,
 * the activity copies the remembered account name to the clipboard so the user can paste it into
 * the page's form. onCreate inflates the layout and calls initView, which reads the extras and
 * MMKV, fills the tip card, configures the WebView through setWebView and only then loads the URL.
 * The installed WebViewClient routes every navigation: one custom app scheme goes to an external
 * activity, http(s) links go first to the Alipay PayTask interceptor, and everything else is
 * dropped. A successful Alipay result ends the activity with result code 996.
 */
package com.quaterix.clash.webview

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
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

import com.alipay.sdk.app.H5PayCallback
import com.alipay.sdk.app.PayTask
import com.quaterix.clash.R
import com.quaterix.clash.view.RxToast
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV

class BZYWebViewOtherBiLai : AppCompatActivity() {
    private lateinit var webView:WebView
    private lateinit var card_tip:CardView
    private lateinit var tv_username_tip:TextView
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.bzy_wvother_at_layout)
        initView()
    }

    private fun initView(){
        webView = findViewById(R.id.webView)
        tv_username_tip = findViewById(R.id.tv_username_tip)
        card_tip = findViewById(R.id.card_tip)
        var data = intent.getStringExtra("payUrl")
        // The tip card shows by default, and only an explicit false hides it.
        val needShowTip = intent.getBooleanExtra("needShowTip",true)
        if(!needShowTip)
            card_tip.visibility = View.GONE
        var name = MMKV.defaultMMKV().decodeString("remember_username")
        var username:String? = name
        // When no name is remembered, the tip keeps its layout text and username stays null.
        if(name != null){
            // A name that already contains "@" is copied as is. Otherwise a fixed mail suffix is
            // appended, so "alice" becomes "alice@" plus that domain and the form always gets an
            // email-shaped value.
            if(name.contains("@")){
                username = MMKV.defaultMMKV().decodeString("remember_username")
                tv_username_tip.text = "说明：已将您的账号 $username 复制到剪切板，请粘贴到下面邮箱或者姓名输入框中。有充值问题请联系客服。"
            }else{
                username = MMKV.defaultMMKV().decodeString("remember_username") + "@mail.example"
                tv_username_tip.text = "说明：已将您的虚拟账号 $username 复制到剪切板，请粘贴到下面邮箱或者姓名输入框中。有充值问题请联系客服。"

            }
        }
        // The clipboard is filled before the page loads, so the value is ready when the form
        // appears.
        val cm = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val mClipData = ClipData.newPlainText("name", username)
        // 将ClipData内容放到系统剪贴板里。
        cm.setPrimaryClip(mClipData)
        Log.e("data","跳转地址："+data)
        // Settings and the WebViewClient are applied before the first load, so the page starts
        // with JavaScript and the client already in place.
        setWebView(data)
        // A missing "payUrl" extra throws here. A scheme other than http or https leaves the
        // WebView blank.
        val url = data!!
        val scheme = Uri.parse(url).scheme
        if (scheme.equals("http", true) || scheme.equals("https", true)) {
            webView.loadUrl(url)
        }
    }

    private fun setWebView(payUrl:String?){
        Logger.d("跳转支付页面："+payUrl)
        // Remote debugging of web contents follows the app's debuggable flag, so it is off unless
        // the build is debuggable.
        WebView.setWebContentsDebuggingEnabled(
            (applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
        )
        val webSettings = webView.getSettings()

        // 启用javascript
        webSettings.javaScriptEnabled = true
        // 开启DOM storage API功能
        webSettings.domStorageEnabled = true

        webSettings.setAllowFileAccess(false)

        //android 5.0以上默认不支持Mixed Content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // A page served over https cannot pull in http subresources.
            webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        webView.setWebViewClient(object : WebViewClient() {
            // This always returns true, so the WebView never navigates on its own, and permitted
            // pages are loaded explicitly through view.loadUrl.
            override fun shouldOverrideUrlLoading(
                view: WebView,
                url: String
            ): Boolean {
                if (url.startsWith("openapp.jdmobile://")) {
                    var intent: Intent
                    // If no app handles this scheme, startActivity throws and the link is consumed
                    // without any message.
                    try {
                        intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                        startActivity(intent)
                    } catch (ignored: Exception) {
                    }
                    return true
                }
                if (url.startsWith("http") || url.startsWith("https")) {
                    // payInterceptorWithUrl returns false for URLs it does not take over, and
                    // those load in place. When it returns true, the SDK runs the payment and
                    // reports through the callback.
                    val payTask = PayTask(this@BZYWebViewOtherBiLai)
                    // 支付宝未拦截的网址直接在当前WebView中加载
                    if (!payTask.payInterceptorWithUrl(url, true,
                            H5PayCallback { result ->
                                Logger.d("支付结果返回:${result.resultCode} : ${result.returnUrl}")
                                // The toasts and finish calls are wrapped so they run on the main
                                // thread, whatever thread delivers the callback.
                                runOnUiThread {
                                    // Codes not listed here do nothing. "5000" shows a toast but
                                    // keeps the page open, while the other listed codes close the
                                    // activity.
                                    when(result.resultCode){
                                        "9000" -> {
                                            Log.e("data","支付宝支付成功")
                                            // Result code 996 tells the calling activity that the
                                            // payment succeeded.
                                            setResult(996)
                                            finish()
                                        }
                                        "4000" ->{
                                            RxToast.error("订单支付失败")
                                            finish()
                                        }
                                        "5000" ->{
                                            RxToast.error("重复的请求")
                                        }
                                        "6001" ->{
                                            RxToast.warning("已取消支付")
                                            finish()
                                        }
                                        "6002" ->{
                                            RxToast.error("网络连接出错")
                                            finish()
                                        }
                                    }
                                }
                            })
                    ) {
                        view.loadUrl(url)
                    }
                    return true
                }
                // 非http链接不加载
                return true
            }
        })

    }
}
