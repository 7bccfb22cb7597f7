/*
 * Runs a registration screen that checks a username, a password and its confirmation, and asks the
 * user to drag a slide-to-verify bar to its end. It then sends an AES-encrypted JSON payload
 * through RegisterAtyVM. The view model's statusData LiveData reports Loading, Success and Failure
 * states, which open and close a loading dialog. On the success code, the screen stores the
 * username and two flags in MMKV and moves to LoginActivity. The register button and the slider's
 * release handler both call checkInput, which fills the username and password fields that
 * doRegisterByEncryption reads later, so checkInput must run before any request is built.
 */
package com.quaterix.clash.act

import android.content.Intent
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.google.gson.JsonObject
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseActivity
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.RegisterRsp
import com.quaterix.clash.util.AESUtil
import com.quaterix.clash.util.CommonUtils
import com.quaterix.clash.util.Utils
import com.quaterix.clash.view.PasswordTransformationMethodBigDot
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.SlidingVerification
import com.quaterix.clash.view.dialog.RxDialogShapeLoading
import com.tencent.mmkv.MMKV
import com.yingmao.clash.common.log.Log

class RegisterActivity : BaseActivity(), View.OnClickListener {
    private lateinit var usernameEt: EditText
    private lateinit var passwordEt: EditText
    private lateinit var passwordEt_check: EditText
    private lateinit var verificationSv: SlidingVerification
    private lateinit var verificationTipTv: TextView
    private lateinit var usernameErrorTv: TextView
    private lateinit var passwordErrorTv: TextView
    

    /**
     * These are filled only by checkInput; reading them earlier throws
     * UninitializedPropertyAccessException because they are lateinit.
     */
    private lateinit var username: String
    private lateinit var password: String
    private lateinit var password_check: String
    /**
     * A new dialog is created on every Loading state, and Success or Failure cancels whichever
     * dialog was assigned last.
     */
    private lateinit var rxDialogShapeLoading : RxDialogShapeLoading

    override fun onCreate(savedInstanceState: Bundle?) {
        
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)
        // The root of the inflated activity_register layout is the first child of the
        // android.R.id.content frame.
        setupUI(
            (this.findViewById(android.R.id.content) as ViewGroup).getChildAt(0)
        )
        initView()
        // A ViewModelProvider scoped to this activity returns the same RegisterAtyVM instance that
        // doRegisterByEncryption fetches later, so this observer sees the statuses that request
        // posts.
        httpStatus(ViewModelProvider(this@RegisterActivity).get(RegisterAtyVM::class.java))
    }

    private fun httpStatus(viewModel: RegisterAtyVM) {
        // With the activity as lifecycle owner, states are delivered only while it is at least
        // started, and the observer is dropped when it is destroyed.
        viewModel.statusData.observe(this) {
            when (it) {
                is HttpStatus.Loading -> {
                    rxDialogShapeLoading = RxDialogShapeLoading(this)
                    rxDialogShapeLoading.setMessage("注册中...")
                    rxDialogShapeLoading.show()
                }

                is HttpStatus.Success -> {
                    rxDialogShapeLoading.cancel()

                    (it.rsp as RegisterRsp).apply {
                        // Only the exact string code "10000" takes the success path; any other
                        // code shows the code and the server message in an error toast and keeps
                        // the user on this screen.
                        if (code == "10000") {
                            RxToast.success("注册成功")
                            // The username stored here is the trimmed value that checkInput set,
                            // written before LoginActivity starts.
                            MMKV.defaultMMKV().encode("remember_username", this@RegisterActivity.username)
                            MMKV.defaultMMKV().encode("is_register", true)
                            MMKV.defaultMMKV().encode("note_default_psw", true)
                            startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                            // Finishing removes this screen, so pressing back on the login screen
                            // does not return here.
                            finish()
                        } else {
                            RxToast.error("注册失败:($code)$message")
                        }
                    }
                }

                is HttpStatus.Failure -> {
                    rxDialogShapeLoading.cancel()
                    RxToast.error("注册失败:${it.msg}")
                }

            }
        }
    }

    private fun initView() {
        // 初始化帐号和密码输入框
        usernameEt = findViewById(R.id.et_username)
        passwordEt = findViewById(R.id.et_password)
        passwordEt_check = findViewById(R.id.et_password_check)

        // Both password fields start masked, and the checkboxes below swap this method to show
        // plain text.
        passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
        passwordEt_check.transformationMethod = PasswordTransformationMethodBigDot()

        // 初始化帐号和密码输入框错误提示控件
        usernameErrorTv = findViewById(R.id.tv_username_error)
        passwordErrorTv = findViewById(R.id.tv_password_error)

        // 初始化是否隐藏密码Checkbox
        val passwordHideCb = findViewById<CheckBox>(R.id.cb_password_hide)
        // A single listener class serves both checkboxes and tells them apart by view id.
        passwordHideCb.setOnCheckedChangeListener(IOnCheckedChangeListener())

        // 初始化是否隐藏确认密码Checkbox
        val passwordHideCb_check = findViewById<CheckBox>(R.id.cb_password_hide_check)
        passwordHideCb_check.setOnCheckedChangeListener(IOnCheckedChangeListener())

        // 初始化滑动验证进度条
        verificationSv = findViewById(R.id.sv_verification)
        verificationSv.setOnSeekBarChangeListener(IOnSeekBarChangeListener())

        // 初始化滑动验证提示
        verificationTipTv = findViewById(R.id.tv_verification_tip)

        // 初始化注册按钮
        val registerTv = findViewById<TextView>(R.id.tv_register)
        registerTv.setOnClickListener(this)

        //跳转登录界面
        val loginTv = findViewById<TextView>(R.id.tv_login)
        loginTv.setOnClickListener(this)

    }
    

    /**
     * This reads the username and password fields that checkInput set, so it is only reached from
     * the register button after validation has passed.
     */
    fun doRegisterByEncryption() {
        val viewModel = ViewModelProvider(this@RegisterActivity).get(RegisterAtyVM::class.java)
        val dataMap = JsonObject()
        dataMap.addProperty("androidDevice", username);
        dataMap.addProperty("password",password);
        // checkPassword takes password rather than password_check; checkInput has already required
        // the two to be equal.
        dataMap.addProperty("checkPassword",password);
        dataMap.addProperty("invitationCode","1000");
        dataMap.addProperty("clientIp",Utils.getIPAddress());
        dataMap.addProperty("from","5");
        // The JSON is turned into a string, encrypted by AESUtil, converted to a hex string, and
        // sent as the only "data" entry of the map.
        val jsonBody = mutableMapOf<String, String>("data" to AESUtil.byteArrayToHexStr(AESUtil.encrypt(dataMap.toString())))
        viewModel.registerByEncryption(jsonBody)
    }


    override fun onClick(v: View?) {
        when (v?.id) {
            

            // 注册按钮
            R.id.tv_register -> {
                // The request is sent only when every field passes validation and the slider was
                // slid to its end.
                if (checkInput()) {
                    // The slider is reset to 0 whenever it is released short of max, so this check
                    // passes only after a completed slide.
                    if (verificationSv.progress >= verificationSv.max) doRegisterByEncryption()
                    else RxToast.error("请先完成滑动验证")
                }
            }
            
            // 跳转登录界面
            R.id.tv_login -> {
                startActivity(Intent(this@RegisterActivity, LoginActivity::class.java))
                finish()
            }
        }
    }

    private inner class IOnCheckedChangeListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(
            buttonView: CompoundButton?,
            isChecked: Boolean
        ) {
            when (buttonView?.id) {
                // 密码是否可见checkbox
                R.id.cb_password_hide -> {
                    // When checked, the text shows through HideReturnsTransformationMethod; when
                    // unchecked, a new big-dot mask is set.
                    if (isChecked) {
                        passwordEt.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    } else {
                        passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
                    }
                }

                R.id.cb_password_hide_check -> {
                    if (isChecked) {
                        passwordEt_check.transformationMethod = HideReturnsTransformationMethod.getInstance()
                    } else {
                        passwordEt_check.transformationMethod = PasswordTransformationMethodBigDot()
                    }
                }
            }
        }
    }

    inner class IOnSeekBarChangeListener : SeekBar.OnSeekBarChangeListener {
        override fun onProgressChanged(
            seekBar: SeekBar?,
            progress: Int,
            fromUser: Boolean
        ) {
        }

        override fun onStartTrackingTouch(seekBar: SeekBar?) {
        }

        override fun onStopTrackingTouch(seekBar: SeekBar?) {
            if (seekBar == null) return
            Log.d("it.progress==>${seekBar.progress}")
            // Only a release at the bar's max counts as a pass; with max 100, a release at 99 goes
            // to the else branch and snaps back to 0.
            if (seekBar.progress >= seekBar.max) {
                // 滑动到头，成功
                // 禁用并且不可拖动
                seekBar.isEnabled = false

                // 显示Progress为最大值
                verificationSv.progress = seekBar.max

                // 设置提示文本为验证通过
                verificationTipTv.text =
                    getString(R.string.verification_success)

                // 验证通过后，提示文本为黑色
                verificationTipTv.setTextColor(ContextCompat.getColor(this@RegisterActivity, R.color.black))


                // Swapping the progress drawable marks the bar as passed.
                verificationSv.setProgressDrawableTiled(getDrawable(R.drawable.login_btn_bg_selector))

                // 检查用户的输入
                checkInput()
            } else {
                // 未滑动到头，失败
                // 复位为0
                seekBar.progress = 0
            }
        }
    }

    // 检查用户的输入
    private fun checkInput(): Boolean {

        // 获取并且校验帐号
        username = usernameEt.text.toString().trim()
        // Checks stop at the first failing field, so each call shows and focuses at most one
        // error, and the username is checked before the passwords.
        if (username.isBlank()) {
            usernameErrorTv.visibility = View.VISIBLE
            usernameErrorTv.text =
                getString(R.string.please_input_username)

            // 请求焦点，并且弹出软键盘
            getFocusAndShowSoftInput(usernameEt)
            return false
        }
        //用户名校检
        if (!CommonUtils.checkUsername(username)) {
            usernameErrorTv.visibility = View.VISIBLE
            usernameErrorTv.text = getString(R.string.username_input_error1)
            getFocusAndShowSoftInput(usernameEt)
            return false
        }

        //将错误信息设为空
        usernameErrorTv.visibility = View.INVISIBLE
        usernameErrorTv.text = ""


        // 获取并且校验密码
        password = passwordEt.text.toString().trim()
        if (password.isBlank()) {
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.text =
                getString(R.string.please_input_password)

            // 请求焦点，并且弹出软键盘
            getFocusAndShowSoftInput(passwordEt)
            return false
        }

        // 获取并且校验确认密码
        password_check = passwordEt_check.text.toString().trim()
        if (password_check.isBlank()) {
            // Errors for the confirmation field share passwordErrorTv with the password field.
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.text =
                getString(R.string.please_input_password_check)

            // 请求焦点，并且弹出软键盘
            getFocusAndShowSoftInput(passwordEt_check)
            return false
        }

        // The comparison uses the trimmed values, and unlike the blank checks, a mismatch does not
        // move focus.
        if (password != password_check){
            passwordErrorTv.visibility = View.VISIBLE
            passwordErrorTv.text =
                getString(R.string.please_input_password_double_err)


            return false
        }

        // 清空错误提示
        passwordErrorTv.visibility = View.INVISIBLE
        passwordErrorTv.text = ""

        return true
    }

    // 请求焦点，并且弹出软键盘
    private fun getFocusAndShowSoftInput(editText: EditText) {
        // SHOW_IMPLICIT marks the keyboard request as implicit, which the input method may
        // decline.
        editText.requestFocus()
        val context = editText.context
        val inputManager =
            context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        inputManager.showSoftInput(
            editText,
            InputMethodManager.SHOW_IMPLICIT
        )
    }

    override fun onBackPressed() {
        
        super.onBackPressed()
    }
}
