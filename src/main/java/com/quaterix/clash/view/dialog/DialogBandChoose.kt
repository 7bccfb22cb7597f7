/*
 * Offers two choices and reports the pick to a listener: onBandClick(true) for the phone row and
 * onBandClick(false) for the email row. Neither choice dismisses the dialog.
 */
package com.quaterix.clash.view.dialog

import android.app.Activity
import android.view.LayoutInflater
import android.widget.LinearLayout
import com.quaterix.clash.R

class DialogBandChoose(context: Activity?) :
    RxDialog(context!!) {

    /**
     * setOnBandClickListener must be called before the user taps either row, because reading an
     * unset lateinit property throws.
     */
    lateinit var listener: OnBandClickListener

    fun setOnBandClickListener(listener: OnBandClickListener){
        this.listener =listener
    }

    init {
        initView()
    }

    private fun initView() {
        val dialogView = LayoutInflater.from(context).inflate(R.layout.dialog_band_choose, null)
        dialogView.findViewById<LinearLayout>(R.id.ll_band_phone).setOnClickListener {
            listener?.onBandClick(true)
        }
        dialogView.findViewById<LinearLayout>(R.id.ll_band_email).setOnClickListener {
            listener?.onBandClick(false)
        }
        setContentView(dialogView)
    }

    interface OnBandClickListener {
        fun onBandClick(isPhone: Boolean)
    }

}
