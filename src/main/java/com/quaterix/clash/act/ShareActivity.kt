/*
 * Fetches share text and a link through ShareAtyVM and lets the user send the link to another app.
 * Setup reads the remembered username from MMKV, requests share info, and observes statusData:
 * Loading opens a progress dialog, Success fills the views and reveals the share button, and
 * Failure shows a toast. The button wraps the stored link in a plain-text send intent.
 */
package com.quaterix.clash.act

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseActivity
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.AppShareInfoRsp
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.dialog.RxDialogShapeLoading
import com.tencent.mmkv.MMKV

class ShareActivity : BaseActivity(){
    /**
     * Holds the link from the last successful response; shareText appends it as is, so a null
     * value becomes the text "null".
     */
    private var shareUrl: String? = ""
    /**
     * Created only on a Loading status; Success and Failure cancel it, so they rely on Loading
     * having arrived first.
     */
    private lateinit var rxDialogShapeLoading: RxDialogShapeLoading
    private lateinit var shareBtn:View
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_share)
        this.showTitleBar("分享VPN")
        initView()
    }

    private fun initView() {
        val shareContentTv = findViewById<TextView>(R.id.tv_share_conetent)
        val shareUrlTv = findViewById<TextView>(R.id.tv_share_url)
        shareBtn = findViewById(R.id.tv_share_btn)
        shareBtn.setOnClickListener{
            shareText()
        }
        val shareAtyVM = ViewModelProvider(this).get(ShareAtyVM::class.java)
        var userName =  MMKV.defaultMMKV().decodeString("remember_username")
        // With no remembered username no request is sent, so the dialog never opens and the share
        // button stays as the layout set it.
        userName?.let {
            shareAtyVM.share(userName)
        }
        shareAtyVM.statusData.observe(this, Observer {
            when (it) {
                is HttpStatus.Loading -> {
                    rxDialogShapeLoading = RxDialogShapeLoading(this)
                    rxDialogShapeLoading.setMessage("正在获取分享信息...")
                    rxDialogShapeLoading.show()
                }
                is HttpStatus.Success -> {
                    rxDialogShapeLoading.cancel()
                    val body =  it.rsp as AppShareInfoRsp
                    // Only code 1000 counts as success; any other code leaves the button unchanged
                    // and shows the server's message.
                    if (body.code == 1000) {
                        shareContentTv.text = body.data?.shareInfo
                        shareUrlTv.text =body.data?.shareUrl.toString()
                        shareUrl =body.data?.shareUrl
                        shareBtn.visibility = View.VISIBLE
                    } else {
                        RxToast.warning("获取分享信息失："+body.message)
                    }
                }
                is HttpStatus.Failure -> {
                    RxToast.warning("获取分享信息失败，请检查网络")
                    rxDialogShapeLoading.cancel()
                }
            }
        })


    }

   fun  shareText(){
        var text = "嗨，一个稳定好用的加速器，复制链接后用【浏览器】打开注册后免费体验吧（不要用微信打开链接）->  "+shareUrl
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
           putExtra(Intent.EXTRA_TEXT,text)
           type = "text/plain"
        }
        startActivity(Intent.createChooser(intent,null))
   }
}
