/*
 * Builds a non-cancelable update dialog. The notice text is shown with clickable links. The
 * confirm button reveals an indeterminate progress bar and hands its text view and bar to the
 * listener's ok. The cancel button calls the listener's cancel and then dismisses. When isForce is
 * true, the cancel button is removed, so closing the dialog is left to whatever the listener does.
 */
package com.quaterix.clash.view.dialog

import android.app.Activity
import android.text.method.LinkMovementMethod
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.quaterix.clash.R

class DialogAppVersion(
    context: Activity?,
    noticeContent: String,
    downloadUrl: String,
    isForce: Boolean,
    listener: OnClickListener?
) : RxDialog(context!!) {


    init {
        initView(noticeContent, downloadUrl, isForce, listener)
    }

    private fun initView(
        noticeContent: String, downloadUrl: String,
        isForce: Boolean,
        listener: OnClickListener?
    ) {
        setCancelable(false)
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_app_version_layout, null)
        val tv_notice_content = dialogView.findViewById<TextView>(R.id.tv_notice_content)
        val tv_notice_url = dialogView.findViewById<TextView>(R.id.tv_notice_url)
        val tv_cancel = dialogView.findViewById<TextView>(R.id.tv_cancel)
        val ll_down_pb = dialogView.findViewById<LinearLayout>(R.id.down_pb_ll)
        val pb_down = dialogView.findViewById<ProgressBar>(R.id.pb_down)
        val tv_down = dialogView.findViewById<TextView>(R.id.tv_down)
        tv_notice_content.text = noticeContent
        if (isForce) {
            tv_cancel.visibility = View.GONE
        }
        tv_notice_content.movementMethod = LinkMovementMethod.getInstance()
        // Confirm does not dismiss the dialog; it stays open showing the progress row, and further
        // updates are left to the listener through the views it receives.
        dialogView.findViewById<TextView>(R.id.tv_sure).setOnClickListener {

            ll_down_pb.visibility = View.VISIBLE
            pb_down.isIndeterminate = true
            listener?.ok(tv_down,pb_down)
        }
        tv_cancel.setOnClickListener {
            listener?.cancel()
            dismiss()
        }
        setContentView(dialogView)
        setFullScreenWidth()
    }

    interface OnClickListener {
        fun ok(tv_down:TextView,pb_down:ProgressBar)
        fun cancel()
    }

}
