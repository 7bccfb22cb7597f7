/*
 * Drives the login screen: it checks the typed username and password, optionally remembers them in
 * MMKV, encrypts them with AESUtil and asks LoginAtyVM to log in. Results return through
 * httpLoading, httpSuccess and httpFailure, keyed by HttpReqType. A LOGIN success with code "1000"
 * stores the tokens and starts CHECK_LOGIN, and a CHECK_LOGIN success with code 0 stores the
 * account state and opens NewMainActivity. One loading dialog stays up across both requests and is
 * hidden on any error. After a LOGIN failure the login is resent with the encrypted credentials
 * kept in fields, as long as Utils.switchServer() returns true.
 */
package com.quaterix.clash.act

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.ViewModelProvider
import com.quaterix.clash.R
import com.quaterix.clash.app.MainApplication
import com.quaterix.clash.base.BaseActivity
import com.quaterix.clash.entity.CheckLoginRsp
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.LoginRsp
import com.quaterix.clash.util.AESUtil
import com.quaterix.clash.util.CommonUtils
import com.quaterix.clash.util.Utils
import com.quaterix.clash.view.PasswordTransformationMethodBigDot
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.dialog.RxDialogShapeLoading
import com.quaterix.clash.vm.LoginAtyVM
import com.tencent.mmkv.MMKV
import com.yingmao.clash.common.log.Log

class LoginActivity : BaseActivity() ,View.OnClickListener{

    companion object {
        /**
         * Request code that onActivityResult matches to recognise the return from
         * RegisterActivity.
         */
        private const val LOGIN_TO_REGISTER_REQUEST_CODE = 1
        const val REGISTER_TO_LOGIN_RESULT_CODE = 2
    }

    /**
     * Created lazily by showLoadingDialog and reused for every request, so there is at most one
     * dialog.
     */
    private var rxDialogShapeLoading: RxDialogShapeLoading? = null
    //用户名输入框
    private lateinit var usernameEt: EditText
    //密码输入框
    private lateinit var passwordEt: EditText
    //用户名错误提醒
    private lateinit var usernameErrorTv: TextView
    //密码错误提醒
    private lateinit var passwordErrorTv: TextView
    //记住密码
    private lateinit var rememberPasswordCB: CheckBox
    //登录相关viewModel
    private lateinit var loginViewMode: LoginAtyVM
    //加密用户名
    private var username_encrypt: String = ""
    //加密密码
    private var password_encrypt: String = ""
    //用户输入的登录用户名
    private lateinit var loginUserName: String
    //用户协议spanable封装
    private lateinit var userAgreementTv: TextView
    //用户协议checkbox
    private lateinit var userAgreementCB: CheckBox

    /**
     * The layout must be set before any findViewById, and initViews runs last because the click
     * handlers depend on the lateinit views it binds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.layout_activity_login)
        val contentView: ViewGroup = findViewById(android.R.id.content)
        setupUI(contentView.getChildAt(0))
        loginViewMode = ViewModelProvider(this)[LoginAtyVM::class.java]
        // Runs before initViews attaches the login button, so a login request cannot start before
        // this registration.
        observe(this, loginViewMode)
        initViews()
    }

    /**
     * Both request types show the same text, so the dialog looks continuous from the LOGIN request
     * through the CHECK_LOGIN that follows it.
     */
    override fun httpLoading(httpStatus: HttpStatus.Loading) {
        super.httpLoading(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            showLoadingDialog("登录中...")
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN){
            showLoadingDialog("登录中...")
        }
    }

    /**
     * The message is always updated, but show() is called only when the dialog is hidden, so a
     * second request keeps the dialog already on screen.
     */
    private fun showLoadingDialog(content: String) {
        if (rxDialogShapeLoading == null) {
            rxDialogShapeLoading = RxDialogShapeLoading(this)
        }
        rxDialogShapeLoading!!.setMessage(content)
        if (!rxDialogShapeLoading!!.isShowing) {
            rxDialogShapeLoading!!.show()
        }
    }

    /**
     * Does nothing if the dialog was never created or is already hidden.
     */
    private fun hideLoadingDialog() {
        if (rxDialogShapeLoading != null && rxDialogShapeLoading!!.isShowing) {
            rxDialogShapeLoading!!.cancel()
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        super.httpSuccess(httpStatus)
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            // 登录返回
            val rsp = httpStatus.rsp
            Log.d("HttpReqType.LOGIN rsp==>$rsp")
            if (rsp is LoginRsp) {
                // The code is compared as a string; any other value, null included, takes the
                // error branch.
                if (TextUtils.equals("1000", rsp.code)) {
                    // 登录成功，保存token
                    val mmkv = MMKV.defaultMMKV()
                    mmkv.encode("token", rsp.data?.vpnToken)
                    mmkv.encode("ph_token", rsp.data?.phToken)
                    mmkv.encode("user_id", rsp.data?.userId)
                    // The entered username is remembered even when the remember-password box is
                    // unchecked, because loginUserName is set before every login call.
                    mmkv.encode("remember_username", loginUserName)
                    mmkv.encode("is_register", true)
                    // 保存token后进行登录校验
                    loginViewMode.checkLogin()
                }else{
                    hideLoadingDialog()
                    // Example: code "2001" with an empty message shows "(2001)登录失败".
                    RxToast.error(
                        "(${rsp.code})${rsp.message?.takeIf { it.isNotEmpty() } ?: "登录失败"}", Toast.LENGTH_LONG
                    )
                }
            }
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            // 登录校验返回
            hideLoadingDialog()
            val checkLoginRsp = httpStatus.rsp
            if (checkLoginRsp is CheckLoginRsp) {
                // A null code prints as text, so a null code with no msg shows "(null)检查登录失败".
                if (checkLoginRsp.code == null || checkLoginRsp.code != 0) {
                    hideLoadingDialog()
                    RxToast.error(
                        "(${checkLoginRsp.code})${checkLoginRsp.msg?.takeIf { it.isNotEmpty() } ?: "检查登录失败"}", Toast.LENGTH_LONG
                    )
                }else{
                    checkLoginRsp.data?.let { MainApplication.setUserInfo(it) }
                    val expired = checkLoginRsp.data?.expired
                    val isPerfect = checkLoginRsp.data?.isPerfect
                    val mmkv = MMKV.defaultMMKV()
                    // Missing fields fall back to expired = true, vpn_valid_period = 0, isPerfect
                    // = true and an empty userCommand.
                    mmkv.encode("expired", expired ?: true)
                    mmkv.encode("vpn_valid_period", checkLoginRsp.data?.vpnExpireTime ?: 0L)
                    mmkv.encode("isPerfect", isPerfect ?: true)
                    mmkv.encode("userCommand", checkLoginRsp.data?.userCommand ?: "")

                    // Only reached when CHECK_LOGIN returns code 0.
                    toMain()
                }
            }
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        super.httpFailure(httpStatus)
        // Each failed LOGIN resends the same encrypted fields while Utils.switchServer() returns
        // true. Once it returns false, the dialog is hidden and an error is shown.
        if (httpStatus.reqType == HttpReqType.LOGIN) {
            // 登录异常，先尝试切换服务器
            if (Utils.switchServer()) {
                // 进行重连
                loginViewMode.login(username_encrypt, password_encrypt)
            } else {
                hideLoadingDialog()
                RxToast.error("登录异常")
            }
        } else if (httpStatus.reqType == HttpReqType.CHECK_LOGIN) {
            // 登录校验异常
            hideLoadingDialog()
            // Logged through android.util.Log directly, with a tag, unlike the app Log used for
            // responses.
            android.util.Log.e("LoginActivity", "登录异常：${httpStatus.msg}")
            RxToast.error("登录异常")
        }
    }

    private fun toMain(){
        startActivity(Intent(this@LoginActivity, NewMainActivity::class.java))
        // Finishing removes the login screen, so Back from the main screen does not return here.
        finish()
    }

    private fun initViews() {
        val bindAccount = intent.getStringExtra("bind_account")
        var username = MMKV.defaultMMKV().decodeString("remember_username")
        // A non-empty bind_account extra from the starting Intent replaces the remembered
        // username.
        if (!TextUtils.isEmpty(bindAccount)) {
            username = bindAccount
        }
        // Kept encrypted; a value that does not decrypt leaves the field empty.
        val password = MMKV.defaultMMKV().decodeString("remember_password")?.let { runCatching { AESUtil.decrypt(it) }.getOrNull() }

        usernameEt = findViewById(R.id.et_username)
        usernameEt.setText(username)
        passwordEt = findViewById(R.id.et_password)
        // 密码以大圆点显示
        passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
        // The big-dot transformation is set before the text, so a remembered password is never
        // shown in plain text.
        passwordEt.setText(password)
        // 错误提醒
        usernameErrorTv = findViewById(R.id.tv_username_error)
        passwordErrorTv = findViewById(R.id.tv_password_error)
        // 记住密码
        val isChecked = MMKV.defaultMMKV().decodeBool("remember_is_checked", true)
        rememberPasswordCB = findViewById(R.id.cb_remember_password)
        if (isChecked) {
            // Checked state shows full white; unchecked uses the same white with alpha B2, about
            // 70% opacity.
            rememberPasswordCB.setTextColor(Color.parseColor("#FFFFFF"))
        } else {
            rememberPasswordCB.setTextColor(Color.parseColor("#B2FFFFFF"))
        }

        rememberPasswordCB.isChecked = isChecked
        // Unchecking deletes the stored password at once, not at the next login; the remembered
        // username stays.
        rememberPasswordCB.setOnCheckedChangeListener { _, checked ->
            if (!checked) {
                MMKV.defaultMMKV().removeValueForKey("remember_password")
                MMKV.defaultMMKV().encode("remember_is_checked", false)
                rememberPasswordCB.setTextColor(Color.parseColor("#B2FFFFFF"))
            } else {
                MMKV.defaultMMKV().encode("remember_is_checked", true)
                rememberPasswordCB.setTextColor(Color.parseColor("#FFFFFF"))
            }
        }

        // 用户协议是否已经被选中
        val userAgreementIsChecked = MMKV.defaultMMKV().decodeBool("user_agreement_is_checked", false)
        userAgreementTv = findViewById(R.id.tv_user_agreement)
        userAgreementCB = findViewById(R.id.cb_user_agreement)
        // The agreement flag defaults to false, so a new install must tick the box before logging
        // in.
        if (!userAgreementIsChecked) {
            userAgreementTv.setTextColor(Color.parseColor("#B2FFFFFF"))
        } else {
            userAgreementTv.setTextColor(Color.parseColor("#FFFFFF"))
        }
        userAgreementCB.isChecked = userAgreementIsChecked
        userAgreementCB.setOnCheckedChangeListener { _, checked ->
            if (!checked) {
                MMKV.defaultMMKV().encode("user_agreement_is_checked", false)
                userAgreementTv.setTextColor(Color.parseColor("#B2FFFFFF"))
            } else {
                MMKV.defaultMMKV().encode("user_agreement_is_checked", true)
                userAgreementTv.setTextColor(Color.parseColor("#FFFFFF"))
            }
        }

        initUserAgreementView(userAgreementTv)
        // 是否显示密码
        val passWordHideCB: CheckBox = findViewById(R.id.cb_password_hide)
        // Toggles between plain and big-dot display; see IOnCheckedChangeListener.
        passWordHideCB.setOnCheckedChangeListener(IOnCheckedChangeListener())

        findViewById<TextView>(R.id.tv_login).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_register).setOnClickListener(this)
        findViewById<TextView>(R.id.tv_forget_pwd).setOnClickListener(this)

        if (Utils.isHarmonyOs()) {
            findViewById<TextView>(R.id.tv_hongmeng_tip).visibility = View.VISIBLE
        }

        val defaultPwd = "1000"
        if (defaultPwd.isEmpty()) {
            findViewById<TextView>(R.id.tv_tip_default_psw).visibility = View.GONE
        }
    }

    /**
     * Makes two parts of one string clickable, each opening AgreementAndPrivacyActivity with a
     * different "agreement" extra. Both spans share the same builder, and the TextView gets it
     * back after each change.
     */
    private fun initUserAgreementView(userAgreementTv: TextView) {
        //新建一个可以添加属性的文本对象(内容为：同意《隐私协议》和《用户协议》)
        val builder = SpannableStringBuilder("同意《隐私协议》和《用户协议》")
        //新建一个点击对象
        val privacyAgreementSpan: MyClickableSpan = object : MyClickableSpan() {
            // On a tap, a fully transparent background span is laid over the same range and the
            // text is set again before the agreement page opens.
            override fun onClick(view: View) {
                //改变字体背景颜色
                val backgroundColorSpan = BackgroundColorSpan(Color.parseColor("#00000000"))
                //调用样式对象
                builder.setSpan(backgroundColorSpan, 2, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                //文本添加这个样式
                userAgreementTv.text = builder
                //做相关点击操作
                val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                intent.putExtra("agreement", "privacy_agreement")
                startActivity(intent)
            }
        }
        //设置点击字体
        builder.setSpan(privacyAgreementSpan, 2, 8, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        //新建一个点击对象
        val userAgreementSpan: MyClickableSpan = object : MyClickableSpan() {
            override fun onClick(view: View) {
                //改变字体背景颜色
                val backgroundColorSpan = BackgroundColorSpan(Color.parseColor("#00000000"))
                //调用样式对象
                builder.setSpan(backgroundColorSpan, 9, 15, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
                //文本添加这个样式
                userAgreementTv.text = builder
                //做相关点击操作
                val intent = Intent(this@LoginActivity, AgreementAndPrivacyActivity::class.java)
                intent.putExtra("agreement", "user_agreement")
                startActivity(intent)
            }
        }
        // Range 9..15 covers indices 9–14, 《用户协议》 to the end of the string.
        builder.setSpan(userAgreementSpan, 9, 15, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        //设置内容
        userAgreementTv.text = builder
        //超链接生效
        userAgreementTv.movementMethod = LinkMovementMethod.getInstance()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.tv_login -> {
                // Trimmed first, so input made only of spaces counts as blank.
                val username = usernameEt.text.toString().trim()
                // 用户名为空
                if (username.isBlank()) {
                    usernameErrorTv.visibility = View.VISIBLE
                    usernameErrorTv.text = getString(R.string.please_input_username)
                    getFocusAndShowSoftInput(usernameEt)
                    return
                }

                // Input that CommonUtils.checkUsername rejects is stopped here, before anything is
                // stored or encrypted.
                if (!CommonUtils.checkUsername(username)) {
                    usernameErrorTv.visibility = View.VISIBLE
                    usernameErrorTv.text = getString(R.string.username_input_error)
                    getFocusAndShowSoftInput(usernameEt)
                    return
                }

                // INVISIBLE rather than GONE keeps the space of the error line, so the layout does
                // not shift.
                usernameErrorTv.visibility = View.INVISIBLE
                usernameErrorTv.text = ""
                // 密码为空
                val password = passwordEt.text.toString().trim()
                if (password.isBlank()) {
                    passwordErrorTv.visibility = View.VISIBLE
                    passwordErrorTv.text = getString(R.string.please_input_password)
                    getFocusAndShowSoftInput(passwordEt)
                    return
                }

                passwordErrorTv.visibility = View.INVISIBLE
                passwordErrorTv.text = ""

                // The remember choice is saved before the agreement check, so credentials are
                // stored even when that check then blocks the login.
                if (rememberPasswordCB.isChecked) {
                    MMKV.defaultMMKV().encode("remember_username", username)
                    // Stored as the hex text of the AES ciphertext; initViews reads it back
                    // through AESUtil.decrypt.
                    MMKV.defaultMMKV().encode("remember_password", AESUtil.byteArrayToHexStr(AESUtil.encrypt(password)))
                    MMKV.defaultMMKV().encode("remember_is_checked", true)
                    rememberPasswordCB.setTextColor(Color.parseColor("#FFFFFF"))
                } else {
                    MMKV.defaultMMKV().removeValueForKey("remember_password")
                    MMKV.defaultMMKV().encode("remember_is_checked", false)
                }

                if (TextUtils.isEmpty(username)) {
                    return
                }

                // Kept in fields so httpFailure can resend the same login after switching server
                // without reading the inputs again.
                username_encrypt = AESUtil.byteArrayToHexStr(AESUtil.encrypt(username))
                password_encrypt = AESUtil.byteArrayToHexStr(AESUtil.encrypt(password))

                // Must be set before loginViewMode.login, because httpSuccess reads this lateinit
                // field and would throw UninitializedPropertyAccessException if it were unset.
                loginUserName = username

                // Checked last, so the login request starts only after both fields are valid and
                // the agreement is ticked.
                if (!userAgreementCB.isChecked) {
                    RxToast.warning("请仔细阅读并同意《隐私协议》和《用户协议》")
                    return
                }
                // 登录
                loginViewMode.login(username_encrypt, password_encrypt)
            }

            R.id.tv_register -> {
                val intent = Intent(applicationContext, RegisterActivity::class.java)
                // The register result comes back in onActivityResult under this request code.
                startActivityForResult(intent, LOGIN_TO_REGISTER_REQUEST_CODE)
            }

            R.id.tv_forget_pwd -> {
                startActivity(Intent(applicationContext, ForGetPwdActivity::class.java))
            }
        }

    }

    /**
     * resultCode is not checked: any return with data fills both fields. Missing extras set them
     * to empty.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == LOGIN_TO_REGISTER_REQUEST_CODE && data != null) {
            val bundle = data.extras
            usernameEt.setText(bundle?.getString("username"))
            passwordEt.setText(bundle?.getString("password"))
        }
    }

    /**
     * Used for every validation error, so the cursor moves to the field that failed.
     */
    private fun getFocusAndShowSoftInput(editText: EditText) {
        editText.requestFocus()
        val imm = editText.context.getSystemService(INPUT_METHOD_SERVICE) as InputMethodManager
        // SHOW_IMPLICIT asks for the keyboard as an implicit request rather than a forced one.
        imm.showSoftInput(editText, InputMethodManager.SHOW_IMPLICIT)
    }

    /**
     * Checked shows the password as plain text; unchecked restores the big-dot mask that initViews
     * set.
     */
    private inner class IOnCheckedChangeListener : CompoundButton.OnCheckedChangeListener {
        override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
            if (isChecked) {
                // 显示为通用明码
                passwordEt.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                passwordEt.transformationMethod = PasswordTransformationMethodBigDot()
            }
        }
    }
}
