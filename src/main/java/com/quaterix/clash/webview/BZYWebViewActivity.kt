package com.quaterix.clash.webview

import android.annotation.SuppressLint
import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.view.KeyEvent
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.alipay.sdk.app.PayTask
import com.quaterix.clash.R
import com.quaterix.clash.app.MainApplication
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.NormalRsp
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.dialog.RxDialogShapeLoading
import com.orhanobut.logger.Logger
import java.io.File
import java.util.HashMap

class BZYWebViewActivity : AppCompatActivity() {

    /**
     * Set once a payment is handed off or answered. onStart reads it so that coming back from the
     * payment app does not reload the page, and onResume reads it to cap polling.
     */
    var isPayed = false
    private lateinit var webView: WebView

    lateinit var rxDialogShapeLoading: RxDialogShapeLoading

    /**
     * Read from the intent in onStart for types "2" and "10" and passed to every status query; the
     * "!!" there throws if the extra is absent.
     */
    lateinit var wx_pay_outTradeNo: String

    lateinit var viewModel: BZYWebViewVM


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        setContentView(R.layout.activity_webview)
        // ViewModelProvider keeps this view model, and with it statusData, across configuration
        // changes of the activity.
        viewModel = ViewModelProvider(this).get(BZYWebViewVM::class.java)
        initView()
    }

    private fun initView() {
        webView = findViewById<WebView>(R.id.webView);
    }

    override fun onStart() {
        super.onStart()
        // Read again on every start; a null type matches no branch, so only the WebView settings
        // are applied.
        val pay_type = intent.getStringExtra("pay_type")
        Logger.d("onStart：$isPayed 跳转APP支付：$pay_type")

        // Skipped after a hand-off, so returning from the external app does not reload the payment
        // page.
        if (!isPayed) {
            setWebView(pay_type)
            when (pay_type) {
                "2", "10" -> {
                    // Each fresh page load starts with an effectively unlimited retry budget;
                    // onResume lowers it later.
                    wxPayCheckStatusCount = Int.MAX_VALUE
                    wx_pay_outTradeNo = intent.getStringExtra("wx_pay_outTradeNo")!!
                    val wx_pay_url = intent.getStringExtra("wx_pay_url")
                    val map: MutableMap<String, String> = HashMap()
                    map["Referer"] = "https://referer.example/"
                    webView.loadUrl(wx_pay_url!!, map);

                }

                "1" -> {
                    val folderPath: String
                    // From Android Q on, the page is read from the app-specific Documents/html
                    // folder; older versions read a folder under the shared external storage root.
                    // Either way the file must already exist.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        folderPath = File(
                            MainApplication.app.getExternalFilesDir(
                                Environment.DIRECTORY_DOCUMENTS
                            ).toString() + "/" + "html"
                        ).path
                    } else {
                        folderPath = (Environment.getExternalStorageDirectory()
                            .toString() + "/com.quaterix.clash" + File.separatorChar + "html")
                    }
                    val htmlfile = File(folderPath, "alipay.html")
                    Logger.d("file://" + htmlfile.absoluteFile)
                    webView.loadUrl("file://" + htmlfile.absoluteFile);
                }
            }
        }
    }

    override fun onResume() {
        super.onResume()
        val pay_type = intent.getStringExtra("pay_type")
        Logger.d("onResume：$isPayed 跳转APP支付：$pay_type")

        // Only after a hand-off and only for type "2" is the budget cut to 5. Polling then ends
        // after at most five more failed queries; type "10" keeps retrying.
        if (isPayed) {
            when (pay_type) {
                "2" -> {
                    wxPayCheckStatusCount = 5
                }
            }
        }
    }

    /**
     * 微信支付状态查询次数
     */
    var wxPayCheckStatusCount = Int.MAX_VALUE


    @SuppressLint("SetJavaScriptEnabled")
    private fun setWebView(payType: String?) {
        Logger.d("跳转支付页面：$payType")

        // This static switch turns on remote debugging for every WebView in the process, not only
        // this one.
        WebView.setWebContentsDebuggingEnabled(true)

        val webSettings = webView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        webSettings.allowFileAccess = true
        webSettings.mixedContentMode = WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        webView.webViewClient = object : WebViewClient() {
            // The final return true means the WebView never navigates by itself. A page is loaded
            // only when a branch below calls loadUrl itself.
            override fun shouldOverrideUrlLoading(webView: WebView, url: String): Boolean {
                Logger.d("访问的url地址：$url")

                when (payType) {
                    "1" -> {
                        // For type "1", only http URLs reach PayTask; any other scheme is
                        // swallowed by the return true.
                        if (url.startsWith("http") || url.startsWith("https")) {
                            Logger.d("跳转支付宝支付")
                            // 支付宝支付
                            val payTask = PayTask(this@BZYWebViewActivity)
                            // Passing true lets the SDK take the URL if it recognizes a payment.
                            // Its callback is moved onto the UI thread with runOnUiThread before
                            // the activity shows toasts or finishes.
                            val isIntercepted = payTask.payInterceptorWithUrl(
                                url,
                                true
                            ) { result ->
                                // 支付结果返回
                                Logger.d("支付结果返回:${result.resultCode} : ${result.returnUrl}")
                                isPayed = true
                                runOnUiThread {
                                    // "9000" returns ALI_PAY_SUCCESS to the caller. "4000", "6001"
                                    // and "6002" show a toast and close with no result. "5000"
                                    // only shows a toast and keeps the page open, and any other
                                    // code does nothing.
                                    when (result.resultCode) {
                                        "9000" -> {
                                            setResult(ALI_PAY_SUCCESS)
                                            finish()
                                        }
                                        "4000" -> {
                                            RxToast.error("订单支付失败")
                                            finish()
                                        }
                                        "6001" -> {
                                            RxToast.warning("已取消支付")
                                            finish()
                                        }
                                        "6002" -> {
                                            RxToast.error("网络连接出错")
                                            finish()
                                        }
                                        "5000" -> {
                                            RxToast.error("重复的请求")
                                        }
                                    }
                                }
                            }
                            // URLs the SDK declines are loaded by hand, because this method always
                            // returns true.
                            if (!isIntercepted) {
                                webView.loadUrl(url)
                            }
                        }
                    }

                    "2", "10", "9" -> {
                        Logger.d("烦烦烦烦烦烦烦烦烦烦烦烦烦烦烦")
                        val REDIRECT_URL_SCHEME = "weixin://wap/pay?"

                        if (!(url.startsWith("http") || url.startsWith("https")) && url.startsWith(
                                REDIRECT_URL_SCHEME
                            )
                        ) {
                            // 微信支付
                            isPayed = true
                            Logger.d("跳转微信支付2")
                            val intent = Intent()
                            intent.action = Intent.ACTION_VIEW
                            intent.data = Uri.parse(url)
                            startActivity(intent)
                            // The observer follows the activity lifecycle. Loading shows the
                            // dialog. Failure, or a code other than "1000", retries while the
                            // count is above zero. "1000" closes with ALI_PAY_SUCCESS. Example:
                            // with the count at 5, five failures in a row bring it to 0, and the
                            // sixth shows the toast and finishes.
                            viewModel.statusData.observe(this@BZYWebViewActivity, Observer {
                                when (it) {
                                    is HttpStatus.Failure -> {
                                        Logger.d("查询微信支付状态失败" + wxPayCheckStatusCount)
                                        if (wxPayCheckStatusCount > 0) {
                                            wxPayCheckStatusCount--
                                            viewModel.wxCheckPayStatus(wx_pay_outTradeNo)
                                        } else {
                                            RxToast.success("支付失败！")
                                            finish()
                                        }
                                    }
                                    is HttpStatus.Loading -> {
                                        Logger.d("开始查询微信支付状态")
                                        // The dialog is created on the first Loading and reused
                                        // for later queries.
                                        if (!::rxDialogShapeLoading.isInitialized) {
                                            rxDialogShapeLoading =
                                                RxDialogShapeLoading(this@BZYWebViewActivity)
                                        }
                                        rxDialogShapeLoading.setLoadingText("正在查询订单状态，请稍后")
                                        rxDialogShapeLoading.setOnKeyListener { _, keyCode, event ->
                                            if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                                                // A back release is passed to
                                                // RxToast.doubleClickExit. Only when that returns
                                                // true is the dialog cancelled and the activity
                                                // finished.
                                                if (RxToast.doubleClickExit("")) {
                                                    if (::rxDialogShapeLoading.isInitialized && rxDialogShapeLoading.isShowing) {
                                                        rxDialogShapeLoading.cancel()
                                                    }
                                                    finish()
                                                }
                                            }
                                            // Returning false leaves the key to the dialog, but
                                            // setCancelable(false) below keeps back from
                                            // dismissing it.
                                            false
                                        }
                                        rxDialogShapeLoading.setCancelable(false)
                                        if (!rxDialogShapeLoading.isShowing) {
                                            rxDialogShapeLoading.show()
                                        }
                                    }
                                    is HttpStatus.Success -> {
                                        Logger.d("查询微信支付状态请求成功 ${it.rsp}-${wxPayCheckStatusCount}")
                                        val rsp = it.rsp as NormalRsp
                                        // "1000" is the only response code taken as paid. This
                                        // path also reports ALI_PAY_SUCCESS, not WX_PAY_SUCCESS.
                                        if (rsp.code != "1000") {
                                            Logger.d("${rsp.code}${rsp.message}")
                                            if (wxPayCheckStatusCount > 0) {
                                                wxPayCheckStatusCount--
                                                viewModel.wxCheckPayStatus(wx_pay_outTradeNo)
                                            } else {
                                                RxToast.success("支付失败！")
                                                finish()
                                            }
                                        } else {
                                            if (::rxDialogShapeLoading.isInitialized && rxDialogShapeLoading.isShowing) {
                                                rxDialogShapeLoading.cancel()
                                            }
                                            setResult(ALI_PAY_SUCCESS)
                                            finish()
                                        }
                                    }
                                }
                            })
                            // The first query is sent right after launching the external app; all
                            // later ones come from the observer's retry branches.
                            viewModel.wxCheckPayStatus(wx_pay_outTradeNo)
                        }
                    }
                }

                return true
            }
        }

        // The progress callback is empty, so no loading progress is shown.
        webView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(webView: WebView, newProgress: Int) {
            }
        }
    }

    /**
     * 判断url是否包含scheme,如果包含返回true
     */
    fun parseScheme(url: String): Boolean {
        // Matches "platformapi/startApp" in any case. Above Android M, it also matches a URL that
        // holds "platformapi" and, in any case, "startapp" anywhere; e.g.
        // ".../platformapi/StartApp?x" matches through the first clause.
        return url.contains("platformapi/startApp",true) ||
                (Build.VERSION.SDK_INT > Build.VERSION_CODES.M && url.contains("platformapi") && url.contains(
                    "startapp",
                    true
                ))
    }

    override fun onStop() {
        super.onStop()
        // Loading stops while the activity is hidden; onStart reloads the page if no payment was
        // handed off.
        webView.stopLoading();
    }

    override fun onDestroy() {
        super.onDestroy()
        // The WebView's native resources are released here, so it must not be used after
        // onDestroy.
        webView.destroy();
        isPayed = false
    }

    //静态常量
    companion object {
        /**
         * Result codes for setResult; both payment flows shown here return ALI_PAY_SUCCESS.
         */
        const val WX_PAY_SUCCESS = 1
        const val ALI_PAY_SUCCESS = 2
    }
}
