/*
 * Lets a user reset a forgotten password. The user enters an account, drags a slider to its end,
 * requests an SMS code, then submits the code with a new password typed twice. Both requests go
 * through the view model, and their results come back to httpSuccess and httpFailure, split by
 * request type. The slider must be at its end before either request is sent. After a code is
 * requested, a Timer runs a 60-second countdown that keeps the send button disabled.
 */
package com.quaterix.clash.act

import android.os.Build
import android.os.Bundle
import android.text.method.HideReturnsTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.quaterix.clash.R
import com.quaterix.clash.base.BaseNotTitleActivity
import com.quaterix.clash.net.http.HttpReqType
import com.quaterix.clash.net.http.HttpStatus
import com.quaterix.clash.net.http.entity.SendSmsRsp
import com.quaterix.clash.view.PasswordTransformationMethodBigDot
import com.quaterix.clash.view.RxToast
import java.util.Timer
import java.util.TimerTask
import kotlinx.coroutines.launch

/**
 * The activity is its own slider and checkbox listener, so one onCheckedChanged handles both
 * password-visibility boxes by view id.
 */
class ForGetPwdActivity : BaseNotTitleActivity(), SeekBar.OnSeekBarChangeListener,
                          CompoundButton.OnCheckedChangeListener {
    lateinit var et_username: EditText
    lateinit var et_sms_code: EditText
    lateinit var et_password_check: EditText
    lateinit var et_password: EditText


    lateinit var sb_tv: TextView
    lateinit var send_sms_tv: TextView

    lateinit var seekBar: SeekBar

    //短信验证码定时器
    private var timer: Timer? = null
    /**
     * Both timer fields are null while no countdown runs, and stopTimer puts them back to null.
     */
    private var timerTask: TimerTask? = null
    /**
     * The timer thread decrements this once per tick, and startTimer resets it to 60.
     */
    var sms_timer_num = 60               //倒计时60秒

    private lateinit var forGetPwdVM: ForGetPwdVM

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_forget_pwd)

        showBack()

        (findViewById<View>(android.R.id.content) as ViewGroup).getChildAt(0).also {
            setupUI(it)
        }
        
        initView()
    }

    private fun initView() {
        // The provider keeps one view model for this activity's scope, so a rotation reuses the
        // same instance and its pending request.
        forGetPwdVM = ViewModelProvider(this).get(ForGetPwdVM::class.java).also {
            this.observe(this, it)
        }

        seekBar = findViewById(R.id.sb)
        sb_tv = findViewById(R.id.tv_seekbar)
        send_sms_tv = findViewById(R.id.send_sms_tv)
        //用户输入
        et_username = findViewById(R.id.et_username)
        et_sms_code = findViewById(R.id.et_sms_code)
        et_password_check = findViewById(R.id.et_password_check)
        et_password = findViewById(R.id.et_password)

        //是否展示密码
        findViewById<CheckBox>(R.id.cb_password_hide).setOnCheckedChangeListener(this)
        findViewById<CheckBox>(R.id.cb_password_check_hide).setOnCheckedChangeListener(this)
        //滑块监听
        seekBar.setOnSeekBarChangeListener(this)

        //找回密码现在提交
        findViewById<TextView>(R.id.tv_change_password).setOnClickListener {
            // canGo shows its own toast for the first problem it finds, so nothing else is needed
            // when it returns false.
            if (canGo()) {
                showLoading("", this)
                forGetPwdVM.phChangeForget(
                    et_username.text.toString().trim(),
                    et_password.text.toString().trim(),
                    et_password_check.text.toString().trim(),
                    et_sms_code.text.toString().trim(),
                )
            }
        }
        //发送短信
        send_sms_tv.setOnClickListener {
            // Only an empty number is rejected here. Its format is not checked. The slider has to
            // be at its end.
            if (et_username.text.toString().trim().length > 0) {
                if (seekBar.progress != seekBar.max) {
                    RxToast.error("请先完成滑动验证")
                    return@setOnClickListener
                }
                showLoading("", this)
                // The button stays disabled until the countdown ends, even if the request fails,
                // because httpFailure does not re-enable it.
                send_sms_tv.isEnabled = false
                forGetPwdVM.phPwdSMSCode(et_username.text.toString().trim())
                // The countdown starts when the request is sent, not when it succeeds.
                startTimer()
            } else {
                RxToast.error("请输入手机号.")
            }
        }
    }

    override fun httpSuccess(httpStatus: HttpStatus.Success) {
        super.httpSuccess(httpStatus)
        // Any other request type is ignored here.
        when (httpStatus.reqType) {
            HttpReqType.ChangeForget -> {
                hideLoading()
                launch {
                    val rsp: SendSmsRsp = httpStatus.rsp as SendSmsRsp
                    // Only the code "1000" counts as success. Any other code shows the server's
                    // message and keeps the screen open so the user can retry.
                    if (rsp.code == "1000") {
                        RxToast.success("修改成功")
                        finish()
                    } else {
                        RxToast.error("修改失败: ${rsp.message}")
                    }
                }
            }
            HttpReqType.PwdSMSCode -> {
                hideLoading()
                launch {
                    val rsp: SendSmsRsp = httpStatus.rsp as SendSmsRsp
                    if (rsp.code == "1000") {
                        RxToast.success("发送短信成功")
                    } else {
                        RxToast.error("发送短信失败: ${rsp.message}")
                    }
                }
            }
            else -> {}
        }
    }

    override fun httpFailure(httpStatus: HttpStatus.Failure) {
        super.httpFailure(httpStatus)
        when (httpStatus.reqType) {
            // A transport failure only hides the spinner and shows the message. The entered fields
            // and the slider state are kept.
            HttpReqType.ChangeForget -> {
                hideLoading()
                launch {
                    RxToast.error("找回密码失败: ${httpStatus.msg}")
                }
            }
            HttpReqType.PwdSMSCode -> {
                hideLoading()
                launch {
                    RxToast.error("发送短信失败: ${httpStatus.msg}")
                }
            }
            else -> {}
        }
    }


    /**
     * 判断是否可以提交
     */
    private fun canGo(): Boolean {
        // These locals shadow the view fields. The checks run in a fixed order and stop at the
        // first failure, so only one toast is shown.
        val et_username = et_username.text.toString().trim()
        val et_sms_code = et_sms_code.text.toString().trim()
        val et_password = et_password.text.toString().trim()
        val et_password_check = et_password_check.text.toString().trim()
        if (et_username.isEmpty()) {
            RxToast.error("请输入手机号或邮箱")
            return false
        }
        if (seekBar.progress != seekBar.max) {
            RxToast.error("请先完成滑动验证")
            return false
        }
        if (et_sms_code.isEmpty()) {
            RxToast.error("请输入${resources.getString(R.string.sms_code)}")
            return false
        }
        if (et_password.isEmpty()) {
            RxToast.error("请输入${resources.getString(R.string.password)}")
            return false
        }

        if (et_password_check.isEmpty()) {
            RxToast.error("请输入二次确认${resources.getString(R.string.password)}")
            return false
        }
        // Both values are trimmed first, so "abc " and "abc" count as equal.
        if (et_password != et_password_check) {
            RxToast.error("两次密码不一致,请检查!")
            return false
        }

        return true
    }

    override fun onStartTrackingTouch(seekBar: SeekBar?) {}

    /**
     * Releasing the slider short of its end puts back the prompt label. Reaching the end is
     * handled in onProgressChanged.
     */
    override fun onStopTrackingTouch(seekBar: SeekBar?) {
        if (seekBar != null && seekBar.progress != seekBar.max) {
            sb_tv.text = "滑动验证"
            // Context.getColorStateList exists from API 23, so older devices use the Resources
            // variant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sb_tv.setTextColor(getColorStateList(R.color.yellow))
            } else {
                sb_tv.setTextColor(resources.getColorStateList(R.color.yellow))
            }
        }
    }

    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // This runs on every change but acts only at the end. For example, with max 100, only
        // progress 100 shows the success label.
        if (seekBar != null && seekBar.progress == seekBar.max) {
            sb_tv.text = "验证成功!"
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                sb_tv.setTextColor(getColorStateList(R.color.white))
            } else {
                sb_tv.setTextColor(resources.getColorStateList(R.color.white))
            }
        }
    }

    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        // A checked box shows the password as plain text. An unchecked box puts back
        // PasswordTransformationMethodBigDot.
        if (buttonView?.id == R.id.cb_password_hide) {
            if (isChecked) {
                et_password.transformationMethod = HideReturnsTransformationMethod.getInstance()
            } else {
                et_password.transformationMethod = PasswordTransformationMethodBigDot()
            }
        } else if (buttonView?.id == R.id.cb_password_check_hide) {
            if (isChecked) {
                et_password_check.transformationMethod =
                    HideReturnsTransformationMethod.getInstance()
            } else {
                et_password_check.transformationMethod = PasswordTransformationMethodBigDot()
            }
        }
    }


    /**
     * 验证码倒计时
     */
    private fun startTimer() {
        // Each call restarts the count at 60 and builds a new Timer and task.
        sms_timer_num = 60
        timer = Timer()
        timerTask = object : TimerTask() {
            override fun run() {
                // Ticks show 60 down to 0, 61 ticks in all. On the 62nd tick the value is -1, so
                // the label is reset, the button is re-enabled and the timer is stopped.
                if (sms_timer_num >= 0) {
                    // The value is copied before the decrement, so the UI-thread block shows the
                    // number for this tick and not the one after it.
                    val num = sms_timer_num
                    runOnUiThread {
                        send_sms_tv.text = "重新发送(${num})"
                        send_sms_tv.isEnabled = false
                    }
                    sms_timer_num--
                } else {
                    runOnUiThread {
                        send_sms_tv.text = "发送验证码"
                        send_sms_tv.isEnabled = true
                    }
                    // This runs on the timer thread from inside run, and cancelling a Timer from
                    // its own task is allowed.
                    stopTimer()
                }
            }
        }

        // A delay of 0 makes the first tick run at once, so the button shows 60 immediately. After
        // that it ticks every 1000 ms.
        timer!!.schedule(timerTask, 0, 1000)
    }


    private fun stopTimer() {
        // stopTimer can be called when no timer exists. The null checks and resets make a second
        // call do nothing.
        if (timerTask != null) {
            timerTask?.cancel()
        }
        if (timer != null) {
            timer?.purge()
            timer?.cancel()
        }
        timerTask = null
        timer = null
    }

    override fun onDestroy() {
        super.onDestroy()
        // Without this call the Timer thread would keep ticking and post updates to the views of a
        // destroyed activity.
        stopTimer()
    }
}
