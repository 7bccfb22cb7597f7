/*
 * Shows notice text with clickable links, plus a line giving the client download address built
 * from downloadUrl. Tapping confirm calls the optional listener but does not dismiss the dialog,
 * so closing it is left to that listener.
 */
package com.quaterix.clash.view.dialog

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.widget.TextView
import com.quaterix.clash.R

class DialogNotice(
    context: Activity?,
    noticeContent: String,
    downloadUrl: String
) : RxDialog(context!!) {

    /**
     * Stays null until setOnReadClickListener is called; a tap before then does nothing because of
     * the ?. call.
     */
    var listener: OnReadClickListener? = null

    fun setOnReadClickListener(listener: OnReadClickListener) {
        this.listener = listener
    }

    init {
        initView(noticeContent, downloadUrl)
    }

    private fun initView(
        noticeContent: String,
        downloadUrl: String
    ) {
        val dialogView =
            LayoutInflater.from(context).inflate(R.layout.dialog_notice_layout, null)
        val tv_notice_content = dialogView.findViewById<TextView>(R.id.tv_notice_content)
        val tv_notice_url = dialogView.findViewById<TextView>(R.id.tv_notice_url)
        tv_notice_content.text = noticeContent
        tv_notice_url.text = "客户端下载或更新地址：\n$downloadUrl"

        tv_notice_content.movementMethod = LinkMovementMethod.getInstance()
        dialogView.findViewById<TextView>(R.id.tv_sure).setOnClickListener {
            listener?.onReadClick()
        }
        setContentView(dialogView)
    }

    interface OnReadClickListener {
        fun onReadClick()
    }

}
