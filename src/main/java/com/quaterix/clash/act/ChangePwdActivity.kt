/*
 * Screen for changing the logged-in user's password. Input checks run on each tap before anything
 * is sent. ChangePwdViewModel then sends the request, and this screen observes its statusData. The
 * observer shows a loading dialog while the request runs, reports a failure or the server's
 * answer, and clears the remembered password once the change succeeds. Checkboxes switch each
 * password field between plain and masked text.
 */
package com.quaterix.clash.act

import android.content.Context
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseNotTitleActivity
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.NormalRspChangePsw
import com.quaterix.clash.view.PasswordTransformationMethodBigDot
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.dialog.RxDialogShapeLoading
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV

class ChangePwdActivity : BaseNotTitleActivity() {

    /**
     * Created on the first Loading status and reused after that, so later taps do not stack new
     * dialogs.
     */
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_change_pwd)
        showBack()
        val root: View = findViewById(android.R.id.content)
        // The first child of the content frame is the root of activity_change_pwd, and it is what
        // gets handed to setupUI.
        val rootView: View = (root as ViewGroup).getChildAt(0)
        setupUI(rootView)
    }

    /**
     * Listeners are set up again on every resume. Each setOnClickListener call replaces the
     * previous listener, so a tap still runs only one handler.
     */
    override fun onResume() {
        super.onResume()
        val etOriginalPassword = findViewById<EditText>(R.id.et_original_password)
        val tvOriginalPasswordError = findViewById<TextView>(R.id.tv_original_password_error)
        val etNewPassword = findViewById<EditText>(R.id.et_new_password)
        val tvNewPasswordError = findViewById<TextView>(R.id.tv_new_password_error)
        val tvChange = findViewById<TextView>(R.id.tv_change)
        val cbOriginalPsdHide=findViewById<CheckBox>(R.id.cb_original_password_hide)
        cbOriginalPsdHide.setOnCheckedChangeListener(IOnCheckedChangeListener(etOriginalPassword))
        val cbNewPsdHide=findViewById<CheckBox>(R.id.cb_new_password_hide)
        cbNewPsdHide.setOnCheckedChangeListener(IOnCheckedChangeListener(etNewPassword))

        // ViewModelProvider scoped to this activity returns the same ChangePwdViewModel on every
        // resume, so statusData is the same object each time.
        val viewModel = ViewModelProvider(this).get(ChangePwdViewModel::class.java)

        tvChange.setOnClickListener {
            // Checks run in a fixed order and stop at the first problem: original password blank,
            // new password blank, both the same, new password shorter than 6 characters. For
            // example, original "abc123" with new "abc" passes the first three checks and stops at
            // the length check.
            val originalPwd = etOriginalPassword.text.toString().trim()
            if (originalPwd.isBlank()) {
                tvOriginalPasswordError.visibility = View.VISIBLE;
                tvOriginalPasswordError.text = getString(R.string.please_input_original_password)
                getFocusAndShowSoftInput(etOriginalPassword);
                return@setOnClickListener
            }
            val newPwd = etNewPassword.text.toString().trim()
            if (newPwd.isBlank()) {
                tvNewPasswordError.visibility = View.VISIBLE;
                tvNewPasswordError.text = getString(R.string.please_input_new_password)
                getFocusAndShowSoftInput(etNewPassword);
                return@setOnClickListener
            }
            // Both values are compared after trimming, so "abc123 " counts as the same as
            // "abc123".
            if(newPwd==originalPwd){
                RxToast.error("新密码与原始密码一样，请重新输入")
                return@setOnClickListener
            }
            if(newPwd.length<6){
                RxToast.error("新密码不能小于 6 位")
                return@setOnClickListener
            }
            val phoneNumber = MMKV.defaultMMKV().decodeString("remember_username", "")!!
            viewModel.changePwd(phoneNumber, newPwd,originalPwd)
            // Bound to this activity's lifecycle, so updates stop once it is destroyed. The
            // observer of an earlier tap is removed, so each answer is handled once.
            viewModel.statusData.removeObservers(this)
            viewModel.statusData.observe(this) {
                // Only one dialog is shown at a time: the text is reset, but show() is skipped if
                // the dialog is already visible.
                if (it is HttpStatus.Loading) {
                    if (rxDialogShapeLoading == null) {
                        rxDialogShapeLoading = RxDialogShapeLoading(this)
                    }
                    rxDialogShapeLoading!!.setLoadingText("正在提交，请稍后...")
                    if (!rxDialogShapeLoading!!.isShowing)
                        rxDialogShapeLoading!!.show()
                } else if (it is HttpStatus.Failure) {
                    // The server's message goes only to the log, and the user sees a generic error
                    // toast.
                    rxDialogShapeLoading?.cancel()
                    Logger.d("修改密码异常:" + it.msg)
                    RxToast.error("修改密码异常")

                } else if (it is HttpStatus.Success) {
                    rxDialogShapeLoading?.cancel()
                    // Successes for other request types are ignored here.
                    if (it.reqType == HttpReqType.CHANGE_PWD) {
                        val resp = it.rsp as NormalRspChangePsw

                        when (resp.code) {
                            // Code 1000 means the change was accepted. The remembered password is
                            // then removed so the old password is not offered again.
                            1000 -> {
                                RxToast.success("修改密码成功")
                                MMKV.defaultMMKV().removeValueForKey("remember_password")
                            }
                            else -> {
                                // Any other code is treated as a refusal, and the server's message
                                // is shown to the user.
                                RxToast.error("密码修改失败:${resp.message}")

                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Puts the cursor in the field with the problem and forces the soft keyboard open so the user
     * can type at once.
     */
    private fun getFocusAndShowSoftInput(editText: EditText) {
        editText.requestFocus()
        val inputManager = editText.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(editText, InputMethodManager.SHOW_FORCED)
    }

    /**
     * Checked shows the password as plain text. Unchecked masks it again with the big-dot
     * transformation.
     */
    private inner class IOnCheckedChangeListener(editText:EditText) : CompoundButton.OnCheckedChangeListener{
        val mEditText=editText
        override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
            if (isChecked) {
                mEditText.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                mEditText.transformationMethod = PasswordTransformationMethodBigDot()
            }
        }
    }
}
