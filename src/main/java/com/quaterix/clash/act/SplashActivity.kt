/*
 * Runs the launch screen: it derives cipher keys from the app's SHA256 signing info, then either
 * checks the saved session or silently registers this device and logs it in, and finally opens the
 * main or login screen. Control runs from onCreate into isNeedRegister and then through view-model
 * requests whose results come back in httpSuccess and httpFailure. Each result chains the next
 * step: register leads to login, login leads to checkLogin, and checkLogin opens the next
 * activity. The flags, usernames, tokens and expiry fields are kept in the default MMKV store,
 * which other screens also read. Failed steps either switch servers and retry, or show a
 * retry/cancel dialog, and permission callbacks re-enter the same flow once the tracked
 * permissions are all granted.
 */
package com.quaterix.clash.act

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.customview.customView
import com.google.gson.JsonObject
import com.quaterix.clash.R
import com.quaterix.clash.app.MainApplication
import com.quaterix.clash.base.BaseActivity
import com.quaterix.clash.captcha.Captcha
import com.quaterix.clash.entity.CheckLoginRsp
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.LoginRsp
import com.quaterix.clash.net.http.entity.RegisterRsp
import com.quaterix.clash.util.AESUtil
import com.quaterix.clash.util.Utils
import com.quaterix.clash.view.RxToast
import com.quaterix.clash.view.dialog.RxDialogSureCancel
import com.quaterix.clash.vm.SplashAtyVM
import com.orhanobut.logger.Logger
import com.tencent.mmkv.MMKV
import com.yingmao.clash.common.log.Log
import com.yingmao.clash.service.ClashManager
import com.yingmao.clash.service.remote.wrap

class SplashActivity : BaseActivity() {
    /**
     * Key and IV for encrypting the registration body, filled in onCreate; while either stays
     * empty, doRegisterByEncryption sends nothing.
     */
    private var registerKey: String = ""
    private var registerIV2: String = ""

    var errorTotal: Int = 0

    /**
     * Device ID from Utils.getUniqueID; it is sent as androidDevice, saved as the fallback
     * remembered username and encrypted as the account on every login retry.
     */
    private lateinit var username: String
    private lateinit var splashAtyVM: SplashAtyVM
    private lateinit var rlPb: View
    private lateinit var ll_action: View

    /**
     * Filled and emptied by checkPermissions; it is read when building the settings prompt and
     * when permissions are requested again after returning from settings.
     */
    private val deniedPermissions = HashSet<String>()
    private val mPermissions = HashSet<String>()

    /**
     * These two codes separate the runtime permission dialog result from the return from the app
     * settings screen.
     */
    private val PERMISSION_REQUEST_CODE = 0X01
    private val PERMISSION_SETTING_REQUEST_CODE = 0X02
    /**
     * Message shown in every retry/cancel dialog after a failed registration or login.
     */
    private val initErrMsg: String = "初始化失败,请尝试关闭vpn或切换网络重试"

    override fun onCreate(savedInstanceState: Bundle?) {
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
        super.onCreate(savedInstanceState)

        username = Utils.getUniqueID(this)

        // The view model is passed to observe before any request below is made, so every result is
        // routed to httpSuccess and httpFailure.
        splashAtyVM = ViewModelProvider(this).get(SplashAtyVM::class.java)
        observe(this, splashAtyVM)
        setContentView(R.layout.layout_splash_activity)
        rlPb = findViewById<View>(R.id.rl_pb)
        ll_action = findViewById<View>(R.id.ll_action);

        // Requests start only when MainApplication.app is non-null and signing info is found;
        // otherwise the splash stays as it is.
        MainApplication.app?.let {
            var clashMgr =  ClashManager(it).wrap()
            // The first signing entry feeds four ClashManager getters: KEY2/IV2 are stored on
            // AESUtil, and the registration key/IV are kept on this activity.
            var singInfo = AESUtil.getSingInfo(this, "com.quaterix.clash", "SHA256")
            if (singInfo.isNotEmpty()) {
                var str = singInfo[0]
                AESUtil.KEY2 = clashMgr.getSS1(str)
                AESUtil.IV2 = clashMgr.getSS2(str)
                registerKey = clashMgr.getRegisterKey(str)
                registerIV2 = clashMgr.getRegisterKiv(str)

                // Both branches call isNeedRegister, so the flow goes on whether or not router
                // hosts are cached.
                var hostList = MMKV.defaultMMKV().decodeStringSet("router_host")

                if (hostList!=null && hostList!!.size > 0) {
                    isNeedRegister()
                } else {
                    isNeedRegister()
                }


            }
        }
    }


    /**
     * Returns true only when both ACCESS_NETWORK_STATE and INTERNET are granted.
     */
    private fun checkPermission(): Boolean {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) == PackageManager.PERMISSION_GRANTED
            && ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            return true
        }
        return false
    }

    override fun onStarted() {
        super.onStarted()
    }

    /**
     * Shows a non-cancellable captcha dialog: success opens LoginActivity and closes the splash,
     * reaching the failure limit closes the splash, and each callback returns a status text to
     * Captcha.
     */
    private fun graphicVerificationDialog() {
        val dialog = MaterialDialog(this)
        dialog.cancelable(false)//点击空白处不消失
        dialog.cornerRadius(res = R.dimen.dp_10)//圆角
        dialog.customView(
            viewRes = R.layout.graphic_verification_dialog_layout,
            noVerticalPadding = true
        )
        val captcha = dialog.findViewById<Captcha>(R.id.captCha)
        captcha.setBitmap(R.drawable.gv_icon) // 设置图片资源
        captcha.setCaptchaListener(object : Captcha.CaptchaListener {
            //验证通过
            override fun onAccess(time: Long): String {
                Toast.makeText(this@SplashActivity, "验证成功", Toast.LENGTH_SHORT).show()
                dialog.dismiss()
                var intent = Intent(this@SplashActivity, LoginActivity::class.java)
                startActivity(intent)
                finish()
                return "验证通过,耗时${time}毫秒"
            }

            //验证失败
            override fun onFailed(count: Int): String {
                Toast.makeText(this@SplashActivity, "验证失败", Toast.LENGTH_SHORT).show()
                return "验证失败,已失败${count}次  注意：超过3次验证失败即退出应用"
            }

            //超出最大验证失败次数回调
            override fun onMaxFailed(): String {
                Toast.makeText(this@SplashActivity, "验证超过次数，即将退出应用", Toast.LENGTH_SHORT).show()
                finish()
                return "验证失败,即将推出登录"
            }
        })
        dialog.show()
    }

    fun isNeedRegister() {
        var host = "1000"
        if (host.length > 0 ) {
            rlPb.visibility = View.VISIBLE
            // is_register is written true only after a successful registration, so later launches
            // go straight to checkLogin instead of registering again.
            var registAccount = MMKV.defaultMMKV().decodeBool("is_register", false)
            if (registAccount) {
                splashAtyVM.checkLogin()
            } else {
                doRegisterByEncryption()
            }
        } else {
            var token = MMKV.defaultMMKV().decodeString("token")
            ll_action.visibility = View.VISIBLE
            var registAccount = MMKV.defaultMMKV().decodeBool("is_register", false)
            if (registAccount) {
                if (!token.isNullOrEmpty() && token.length>0) {
                    ll_action.visibility = View.GONE
                    rlPb.visibility = View.VISIBLE
                    splashAtyVM.checkLogin()
                } else {
                    val intent = Intent(this, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            } else {
                findViewById<View>(R.id.rl_action_login).setOnClickListener {
                    val intent = Intent(this, LoginActivity::class.java)
                    startActivity(intent)
                    finish()
                }
                findViewById<View>(R.id.rl_action_register).setOnClickListener {
                    val intent = Intent(this, RegisterActivity::class.java)
                    startActivity(intent)
                    finish()
                }
            }
        }

    }

    /**
     * Sends the plain registration form through splashAtyVM.register, with the device ID as
     * phoneNumber.
     */
    fun doRegister() {
        var registerParams =
            mutableMapOf(
                "phoneNumber" to username,
                "password" to "123456",
                "checkPassword" to "123456",
                "id" to "1000",//邀请码
                "clientIp" to Utils.getIPAddress(),//客户端IP地址
                "from" to "5",
            )
        splashAtyVM.register(registerParams)// 注册请求
    }

    /**
     * Builds the registration JSON, encrypts its text with the registration key/IV, hex-encodes it
     * and sends it as the single "data" field.
     */
    fun doRegisterByEncryption() {
        var reginsterBody = JsonObject().apply {
            this?.addProperty("password","123456")
            this?.addProperty("checkPassword","123456")
            this?.addProperty("invitationCode","1000")
            this?.addProperty("clientIp",Utils.getIPAddress())
            this?.addProperty("from","5")
            this?.addProperty("androidDevice",username)
        }

        // This is also called from the retry dialogs and after a server switch, and it is skipped
        // silently while either value is empty.
        if (registerKey!!.length > 0 && registerIV2!!.length > 0) {
            var com = AESUtil.RegisterEncrypt(reginsterBody?.toString(),registerKey,registerIV2)
            var content = AESUtil.byteArrayToHexStr(com)
            var registerParams = mutableMapOf(
                "data" to content
            )
            splashAtyVM.registerByEncryption(registerParams)// 注册请求
        }

    }


    /**
     * Handles results by request type; each branch either starts the next request or leaves the
     * splash.
     */
    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        when (httpStatus.reqType) {
            HttpReqType.REGISTER -> {
                var rsp = httpStatus.rsp as RegisterRsp
                var userceData = rsp.data
                // Codes "10000" and "200" both mean success; the remembered username is the
                // server's phoneNumber when it is non-empty and the device ID otherwise.
                if (rsp.code == "10000" || rsp.code == "200") {  // 注册成功
                    if (userceData != null) {
                        if (userceData!!.phoneNumber.isNullOrEmpty() || userceData!!.phoneNumber!!.length == 0) {
                            MMKV.defaultMMKV().encode("remember_username", username) //手机号
                        } else {
                            MMKV.defaultMMKV().encode("remember_username", userceData!!.phoneNumber)//手机号
                        }
                    } else {
                        MMKV.defaultMMKV().encode("remember_username", username) //手机号
                    }
                    MMKV.defaultMMKV().encode("is_register", true)
                    MMKV.defaultMMKV().encode("note_default_psw", true)

                    // The username is read back from MMKV after the write above, so the login
                    // account matches whichever name was saved.
                    var ac1: String = AESUtil.byteArrayToHexStr(AESUtil.encrypt(MMKV.defaultMMKV().decodeString("remember_username")))
                    var ac2: String = AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                    MMKV.defaultMMKV().encode("remember_password", ac2)  // 密码,加密保存

                    // The flag is written only when it reads true, with true as the default; so an
                    // absent key becomes true and a stored false is left unchanged.
                    if (MMKV.defaultMMKV().decodeBool("is_initialization",true)) {
                        MMKV.defaultMMKV().encode("is_initialization",true)
                    }
                    splashAtyVM.login(ac1 , ac2)
                } else if (rsp.code == "20062") {
                    if (rsp.message != null) {
                        RxToast.error(rsp.message!!)
                    }
                    if (userceData != null) {
                        if (userceData.phoneNumber.isNullOrEmpty()) {
                            MMKV.defaultMMKV().encode("remember_username", username) //手机号
                        } else {
                            MMKV.defaultMMKV().encode("remember_username", userceData.phoneNumber)//手机号
                        }
                    } else {
                        MMKV.defaultMMKV().encode("remember_username", username) //手机号
                    }


                    val intent = Intent(this@SplashActivity, LoginActivity::class.java)
                    startActivity(intent)
                    finish()

                } else {
                    // Any other registration code offers a retry, which re-sends the encrypted
                    // registration, or a cancel, which closes the splash.
                    val dialog = MaterialDialog(this@SplashActivity)
                    dialog.message(text = initErrMsg)
                    dialog.positiveButton(R.string.retry) {
                        doRegisterByEncryption()
                    }
                    dialog.negativeButton(R.string.cancel) {
                        it.dismiss()
                        this.finish()
                    }
                    dialog.show()
                }
            }
            HttpReqType.LOGIN -> {
                val rsp = httpStatus.rsp
                if (rsp is LoginRsp) {
                    // Login succeeds on "1000", unlike registration's "10000". The VPN token, ph
                    // token and user id are stored, then checkLogin checks the new session.
                    if (rsp.code == "1000") {
                        MMKV.defaultMMKV()
                            .encode("token", rsp.data?.vpnToken)
                        // the token itself is not written to the log
                        Log.i(" HttpReqType.LOGIN token ==> " + (if (rsp.data?.vpnToken != null) "***" else "null"))
                        MMKV.defaultMMKV()
                            .encode("ph_token", rsp.data?.phToken)
                        MMKV.defaultMMKV()
                            .encode("user_id", rsp.data?.userId)
                        splashAtyVM.checkLogin()//去校验登陆接口
                    } else {
                        // For other codes, a retry logs in again with the device ID and the fixed
                        // password, not the remembered username.
                        val dialog = MaterialDialog(this@SplashActivity)
                        dialog.message(text = initErrMsg)
                        dialog.positiveButton(R.string.retry) {
                            var ac1: String = AESUtil.byteArrayToHexStr(AESUtil.encrypt(username))
                            var ac2: String = AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                            splashAtyVM.login(ac1, ac2)
                        }
                        dialog.negativeButton(R.string.cancel) {
                            it.dismiss()
                            this.finish()
                        }
                        dialog.show()
                    }
                }
            }
            HttpReqType.CHECK_LOGIN -> {
                val rsp = httpStatus.rsp as CheckLoginRsp
                // This code is an Int, while the other responses use string codes. Missing fields
                // fall back to expired=true, a validity period of 0, isPerfect=true and an empty
                // command before the main page opens.
                if (rsp.code == 0) {
                    Log.d( "splash CHECK_LOGIN==>" )
                    //保存用户信息
                    rsp.data?.let { MainApplication.setUserInfo(it) }
                    //保存到期时间、是否完成完善信息、指挥内容
                    val isExpire = rsp.data?.expired
                    val isPerfect = rsp.data?.isPerfect
                    val command = rsp.data?.userCommand
                    val mmkv = MMKV.defaultMMKV()
                    mmkv.encode("expired",isExpire ?: true)
                    mmkv.encode("vpn_valid_period", rsp.data?.vpnExpireTime ?: 0L)
                    mmkv.encode("isPerfect",isPerfect ?: true)
                    mmkv.encode("userCommand",command ?: "")
                    toMainPage()
                } else {
                    // Any non-zero check-login code sends the user to the login screen.
                    toLoginPage()
                }
            }
            else -> {

            }
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        when (httpStatus.reqType) {
            HttpReqType.REGISTER -> {
                Log.d( "httpFailure  HttpReqType.REGISTER" )
                // When Utils.switchServer returns true, the registration is sent again at once;
                // otherwise the user chooses retry or cancel.
                if (Utils.switchServer()) {
                    doRegisterByEncryption()// 注册请求
                } else {
                    val dialog = MaterialDialog(this@SplashActivity)
                    dialog.message(text = initErrMsg)
                    dialog.positiveButton(R.string.retry) {
                        doRegisterByEncryption()
                    }
                    dialog.negativeButton(R.string.cancel) {
                        it.dismiss()
                        this.finish()
                    }
                    dialog.show()
                }
            }
            HttpReqType.LOGIN -> {
                // A login failure switches no server; confirm logs in again with the device ID.
                val dialog = MaterialDialog(this@SplashActivity)
                dialog.message(text = initErrMsg)
                dialog.positiveButton(R.string.confirm) {
                    var ac1: String = AESUtil.byteArrayToHexStr(AESUtil.encrypt(username))
                    var ac2: String = AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456"))
                    splashAtyVM.login(ac1, ac2)
                }
                dialog.negativeButton(R.string.cancel) {
                    it.dismiss()
                    this.finish()
                }
                dialog.show()
            }
            HttpReqType.CHECK_LOGIN -> {
                Log.d( "httpFailure  HttpReqType.CHECK_LOGIN" )
                // 校验登录失败
                if (Utils.switchServer()) {
                    splashAtyVM.checkLogin()
                } else {
                    toLoginPage()
                }
            }
            else -> {

            }
        }
    }

    /**
     * Adds each denied permission in the argument to the shared deniedPermissions and removes each
     * granted one, then returns true only if the set is empty. Entries left by earlier calls count
     * too: if READ_PHONE_STATE was added before and is not in the argument, the result stays
     * false.
     */
    private fun checkPermissions(needPermissions: HashSet<String>): Boolean {
        for (perm in needPermissions) {
            if (ContextCompat.checkSelfPermission(
                    this,
                    perm
                ) == PackageManager.PERMISSION_DENIED
            ) {
                deniedPermissions.add(perm);
            } else {
                deniedPermissions.remove(perm);
            }
        }
        return if (deniedPermissions.isEmpty()) {
            true;//说明权限都已经通过
        } else {
            false;//说明获取失败
        }
    }



    override fun onRequestPermissionsResult(
        requestCode: Int, permissions: Array<out String>, grantResults: IntArray
    ) {
        android.util.Log.e("data", "onRequestPermissionsResult requestCode==> " + requestCode)
        for( i in permissions.indices) {
            android.util.Log.e("data", "onRequestPermissionsResult permissions ==> " + permissions.get(i))
        }
        for( i in  grantResults.indices) {
            android.util.Log.e("data", "onRequestPermissionsResult grantResults==> " + grantResults.get(i))
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        var mPermissionList = HashSet<String>()
        // A permission that is refused and has no rationale to show counts as "never ask again"
        // and goes into the local mPermissionList.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            for (i in permissions.indices) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(
                        this,
                        permissions[i]
                    )
                ) {
                    // 说明已经选择“不再询问”
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                        // 若此权限是已通过，则从不再询问的移除
                        mPermissionList.remove(permissions[i])
                    } else {
                        // 若此权限未通过，则加入不再询问的列表
                        mPermissionList.add(permissions[i])
                    }
                } else {
                    mPermissionList.remove(permissions[i])
                }
            }
        }
        if (mPermissionList.isNotEmpty()) {// 说明有权限被选择了不再询问，提示手动设置
            // A recheck comes first: if everything tracked is already granted, the flow goes on
            // without any prompt.
            if (checkPermissions(mPermissions)) {
                isNeedRegister()// 不再提示，权限已全部开启
                return
            }
            val sb = StringBuilder()
            // Builds labels only for READ_PHONE_STATE and ACCESS_WIFI_STATE while they are still
            // in deniedPermissions.
            for (delected in mPermissionList) {
                when (delected) {
                    Manifest.permission.READ_PHONE_STATE ->
                        if (deniedPermissions.contains(delected)) {
                            sb.append("【手机信息】")
                        } else {
                            mPermissionList.remove(delected)
                        }
                    Manifest.permission.ACCESS_WIFI_STATE ->
                        if (deniedPermissions.contains(delected)) {
                            sb.append("【访问WIFI信息】")
                        } else {
                            mPermissionList.remove(delected)
                        }
                }
            }

            // Cancel closes the splash; confirm opens this app's settings page, and
            // onActivityResult handles the return using the settings request code.
            val dialog = RxDialogSureCancel(this@SplashActivity)
            dialog.setContent("需要$sb" + "权限，由于您设置了不再提示，需要手动开启权限！")
            dialog.setCancelListener {
                dialog.cancel()
                finish()
            }
            dialog.setSureListener {
                val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                intent.data = Uri.fromParts("package", packageName, null)
                startActivityForResult(intent, PERMISSION_SETTING_REQUEST_CODE)
            }
            dialog.show()
            Logger.i(mPermissionList.size.toString() + "需要$sb" + "权限，由于您设置了不再提示，需要手动开启权限！")
        } else {
            // With no "never ask" permissions, the flow goes on only if everything is granted;
            // otherwise the splash closes.
            if (checkPermissions(mPermissions)) {
                isNeedRegister()// 不再提示，权限已全部开启
            } else {
                finish()
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After returning from settings, the flow goes on if all are granted; otherwise the
        // remaining denied permissions are requested again, which comes back to
        // onRequestPermissionsResult.
        if (requestCode == PERMISSION_SETTING_REQUEST_CODE) {// 从应用权限设置页面返回
            if (checkPermissions(mPermissions)) {
                isNeedRegister()// 不再提示，权限已全部开启
                return
            }
            requestPermissions(deniedPermissions.toTypedArray(), PERMISSION_REQUEST_CODE) // 去请求权限
        }
    }


    /**
     * Both helpers finish the splash after starting the next screen, so Back does not return to
     * it.
     */
    private fun toMainPage() {
        startActivity(Intent(this@SplashActivity, NewMainActivity::class.java))
        finish()
    }

    private fun toLoginPage() {
        startActivity(Intent(this@SplashActivity, LoginActivity::class.java))
        finish()
    }


}
