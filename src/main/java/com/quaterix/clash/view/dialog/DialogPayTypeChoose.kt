/*
 * Shows a list of payment choices in a dialog and reports the user's pick to one listener as a
 * string code. Each constructor passes its arguments to RxDialog and then calls initView. initView
 * inflates the layout, binds the views and gives each choice a click handler. A click forwards a
 * fixed code through onPayTypeCheckedListener, so the caller must assign that listener before the
 * dialog can be tapped. The title stays hidden until setTitle receives a non-blank string.
 */
package com.quaterix.clash.view.dialog

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.quaterix.clash.R

open class DialogPayTypeChoose : RxDialog {

    lateinit var rb_alipay_app: View
        private set
    lateinit var rb_alipay: View
        private set
    lateinit var rb_wxpay: View
        private set
    lateinit var rb_typay: View
        private set
    lateinit var rg_pay_type: LinearLayout
        private set

  
    private var title = ""
    /**
     * Must be assigned before any option is clicked; reading it while unset throws
     * UninitializedPropertyAccessException inside the click handler.
     */
    lateinit var onPayTypeCheckedListener: OnPayTypeCheckedListener
    lateinit var titleView: TextView
        private set


    /**
     * 构建器
     */
    constructor(context: Context?) : super(context!!) {
        // A null context has already thrown NullPointerException at context!! before this call;
        // the same holds for the other constructors that take a nullable context.
        initView()
    }

    constructor(context: Context?, themeResId: Int) : super(context!!, themeResId) {
        initView()
    }

    constructor(context: Context?, cancelable: Boolean, cancelListener: DialogInterface.OnCancelListener?) : super(
        context!!,
        cancelable,
        cancelListener
    ) {
        initView()
    }

    constructor(context: Context, alpha: Float, gravity: Int) : super(context, alpha, gravity) {
        initView()
    }

    constructor(context: Activity?) : super(context!!) {
        initView()
    }

    /**
    初始化界面控件的显示数据
     */
    private fun initView() {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_pay_type_choose, null)
        titleView = view.findViewById(R.id.tv_title)
        rg_pay_type = view.findViewById(R.id.rg_pay_type)
        rb_alipay = view.findViewById(R.id.rb_alipay)
        rb_typay = view.findViewById(R.id.rb_typay)
        rb_alipay_app = view.findViewById(R.id.rb_alipay_app)
        rb_wxpay = view.findViewById(R.id.rb_wxpay)

        // Property initializers run before a secondary constructor body, so title is still "" here
        // and the title view always starts hidden; setTitle is the only way to show it.
        if (title.isBlank()) {
            titleView.visibility = View.GONE
        }

        setContentView(view)


        // Each handler sends a literal code rather than the clicked view, so the listener receives
        // only the string; for example, tapping rb_wxpay calls onPayTypeChecked("2").
        rb_alipay_app.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("6")
        }
        rb_alipay.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("1")
        }
        rb_wxpay.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("2")
        }
        rb_typay.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("7")
        }

        // These views are looked up as locals rather than kept as fields, so callers cannot reach
        // them after construction.
        val iv_bilai_zfb: ImageView = view.findViewById(R.id.iv_bilai_zfb)
        iv_bilai_zfb.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("8")
        }
        val iv_bilai_wx: ImageView = view.findViewById(R.id.iv_bilai_wx)
        iv_bilai_wx.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("9")
        }
        val iv_bilai_jd: ImageView = view.findViewById(R.id.iv_bilai_jd)
        iv_bilai_jd.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("8")
        }
        val ll_bilai_url: LinearLayout = view.findViewById(R.id.ll_bilai_url)
        ll_bilai_url.setOnClickListener {
            onPayTypeCheckedListener.onPayTypeChecked("11")
        }
    }

    /**
     * Stores the text and switches visibility: a blank or whitespace-only string such as " " hides
     * the title view, and any other string shows it with that text.
     */
    fun setTitle(titleStr: String) {
        this.title = titleStr
        if (titleStr.isBlank()) {
            titleView.visibility = View.GONE
            return
        }
        titleView.visibility = View.VISIBLE
        titleView.text = title
    }

    interface OnPayTypeCheckedListener {
        fun onPayTypeChecked(payType: String)
    }

}
