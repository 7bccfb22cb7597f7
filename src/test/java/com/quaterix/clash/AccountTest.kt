/*
 * Robolectric tests that drive the account screens end to end against a local test server. They
 * cover splash registration and login, host failover, the login and register field checks, the
 * slide bar, password reset and change, and binding a phone or e-mail. Helpers fill fields, click
 * views and slide the seek bar with synthetic touches. After each action they wait so that
 * asynchronous replies and toasts arrive before the asserts run. Nearly every test first runs the
 * splash, so that keys and an account exist.
 */
package com.quaterix.clash

import android.app.Activity
import android.content.Intent
import android.os.SystemClock
import android.text.method.HideReturnsTransformationMethod
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.WhichButton
import com.afollestad.materialdialogs.actions.getActionButton
import com.quaterix.clash.act.BandPhoneActivity
import com.quaterix.clash.act.ChangePwdActivity
import com.quaterix.clash.act.ChangePwdViewModel
import com.quaterix.clash.act.ForGetPwdActivity
import com.quaterix.clash.act.LoginActivity
import com.quaterix.clash.act.NewMainActivity
import com.quaterix.clash.act.RegisterActivity
import com.quaterix.clash.act.RegisterAtyVM
import com.quaterix.clash.act.SplashActivity
import com.quaterix.clash.util.AESUtil
import com.quaterix.clash.view.PasswordTransformationMethodBigDot
import com.quaterix.clash.vm.LoginAtyVM
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.net.ServerSocket

class AccountTest : AppTest() {

    /**
     * The screen every flow should end on when the account is good.
     */
    private val main = NewMainActivity::class.java.name

    @Test
    fun firstLaunchRegistersLogsInAndChecksThenOnlyChecks() {
        // On a fresh install, firstLaunch's started intent must show the splash registered, logged
        // in and opened the main screen.
        assertEquals(main, firstLaunch()?.component?.className)
        // The splash stores the generated name and token, so both must exist after the first run.
        val name = kv.decodeString("remember_username")!!
        val token = kv.decodeString("ph_token")!!
        assertTrue(kv.decodeBool("is_register", false))
        assertTrue(kv.decodeBool("expired", false)) // the server's answer: a new account has no VIP time
        // Second launch: the registered account is only checked, with the tokens it already has.
        assertEquals(main, firstLaunch()?.component?.className)
        assertEquals(token, kv.decodeString("ph_token"))
        // A check the server refuses leads to the login screen.
        kv.encode("ph_token", "stale")
        // A stale token makes the server refuse the check, so the splash routes to login instead
        // of main.
        assertEquals(LoginActivity::class.java.name, firstLaunch()?.component?.className)
        // App data cleared: the device's name is taken, so the login screen opens with it.
        kv.encode("is_register", false)
        // Without a remembered name the splash registers again under the same device name, which
        // the server already holds.
        kv.removeValueForKey("remember_username")
        assertEquals(LoginActivity::class.java.name, firstLaunch()?.component?.className)
        // The same server message the register test later sees with code 20062.
        assertEquals("该账号已注册，请登录", toast())
        // The name is stored again from the splash's own data, so the login screen can prefill it.
        assertEquals(name, kv.decodeString("remember_username"))
    }

    @Test
    fun failedRequestsSwitchToNextHostElseRetryDialogOrLogin() {
        // A port that was just bound and released, so nothing listens there and connections are
        // refused quickly.
        val closed = closedHost()
        kv.encode("current_host", closed)
        launch(SplashActivity::class.java)
        var dialog: MaterialDialog? = null
        // Polls until the latest dialog is a MaterialDialog and keeps it for the button click
        // below.
        assertTrue(waitUntil { (ShadowDialog.getLatestDialog() as? MaterialDialog)?.also { dialog = it } != null })
        // With no other host known, the splash shows its retry dialog.
        assertTrue(texts(dialog!!.window!!.decorView).contains("初始化失败,请尝试关闭vpn或切换网络重试"))
        // A host to switch to: retry fails on the closed port again, switches and registers there.
        kv.encode("router_host", setOf(closed, server.url))
        // Retry fails on the closed port first, then switches to the server taken from
        // router_host.
        dialog!!.getActionButton(WhichButton.POSITIVE).performClick()
        assertEquals(main, nextStarted()?.component?.className)
        // The switch records the failed host in old_current_host and empties router_host.
        assertEquals(server.url, kv.decodeString("current_host"))
        assertEquals(closed, kv.decodeString("old_current_host"))
        assertTrue(kv.decodeStringSet("router_host").isNullOrEmpty())
        // The next launch's check fails over the same way; with no other host it opens the login screen.
        kv.encode("current_host", closed)
        kv.encode("router_host", setOf(server.url))
        // Only server.url is listed, so the check fails over to it and still reaches main.
        assertEquals(main, firstLaunch()?.component?.className)
        assertEquals(server.url, kv.decodeString("current_host"))
        kv.encode("current_host", closed)
        // router_host was emptied by the switch above, so the failing check cannot fail over and
        // ends on login.
        assertEquals(LoginActivity::class.java.name, firstLaunch()?.component?.className)
    }

    @Test
    fun loginChecksItsFieldsThenLogsIn() {
        // Registers and logs in, so a name and password are remembered.
        firstLaunch()
        val name = kv.decodeString("remember_username")!!
        val login = launch(LoginActivity::class.java)
        assertEquals(name, text(login, R.id.et_username))
        // The splash account's password, 123456, is remembered and prefilled.
        assertEquals("123456", text(login, R.id.et_password))
        // The activity's own ViewModel, used to prove that invalid input sends no request.
        val vm = ViewModelProvider(login)[LoginAtyVM::class.java]

        // Each invalid case sets the fields, taps login and checks the error text under the field.
        fill(login, R.id.et_username to "", R.id.et_password to "123456")
        click(login, R.id.tv_login)
        assertEquals("请输入账号", text(login, R.id.tv_username_error))
        fill(login, R.id.et_username to "ab c")
        click(login, R.id.tv_login)
        assertEquals("账号格式不正确", text(login, R.id.tv_username_error))
        fill(login, R.id.et_username to name, R.id.et_password to " ")
        click(login, R.id.tv_login)
        // A valid name clears the name error while the blank password is still reported.
        assertEquals("", text(login, R.id.tv_username_error))
        assertEquals("请输入密码", text(login, R.id.tv_password_error))
        fill(login, R.id.et_password to "123456")
        click(login, R.id.tv_login)
        // All fields are valid but the agreement box is unchecked, so the tap only shows a toast.
        assertEquals("请仔细阅读并同意《隐私协议》和《用户协议》", toast())
        assertNull(vm.statusData.value) // nothing was sent

        // Show password toggles the field's masking.
        val password = login.findViewById<EditText>(R.id.et_password)
        // Each click toggles between plain text and the big-dot mask.
        click(login, R.id.cb_password_hide)
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        click(login, R.id.cb_password_hide)
        assertTrue(password.transformationMethod is PasswordTransformationMethodBigDot)

        // Not remembered: a wrong password shows the server's code and message, and is not kept.
        click(login, R.id.cb_user_agreement)
        // The remember box starts checked, so this click turns remembering off.
        click(login, R.id.cb_remember_password)
        fill(login, R.id.et_password to "654321")
        click(login, R.id.tv_login)
        // The toast shows the server's code in parentheses, followed by its message.
        assertTrue(waitUntil { toast() == "(1002)密码错误" })
        assertNull(kv.decodeString("remember_password"))
        // A new login screen has an empty password field, so nothing was remembered after this
        // failed attempt.
        assertEquals("", text(launch(LoginActivity::class.java), R.id.et_password))

        // Remembered: a good login (its request failing on the current host, retried on the next
        // one) is checked and opens the main screen.
        click(login, R.id.cb_remember_password)
        fill(login, R.id.et_password to "123456")
        // Cleared so that the assertion below proves the check stored a new token.
        kv.removeValueForKey("token")
        // The login request fails on a closed port, with one fallback host available.
        kv.encode("current_host", closedHost())
        kv.encode("router_host", setOf(server.url))
        click(login, R.id.tv_login)
        assertEquals(main, nextStarted()?.component?.className)
        assertEquals(server.url, kv.decodeString("current_host"))
        assertEquals(AESUtil.byteArrayToHexStr(AESUtil.encrypt("123456")), kv.decodeString("remember_password")) // kept encrypted
        assertTrue(kv.decodeString("token")!!.isNotEmpty())
        // The remembered password is decrypted back into the field on the next login screen.
        assertEquals("123456", text(launch(LoginActivity::class.java), R.id.et_password))
    }

    @Test
    fun registerChecksItsFieldsAndSliderThenCreatesAccount() {
        firstLaunch() // the splash sets the keys the register screen encrypts with
        val reg = launch(RegisterActivity::class.java)
        // The ViewModel is used below to prove that no register request was sent.
        val vm = ViewModelProvider(reg)[RegisterAtyVM::class.java]
        val user = "13800000001"
        // Each entry gives name, password and confirmation, then the view expected to show the
        // error and its text, checked in field order.
        val checks = listOf(
            Triple(listOf("", "", ""), R.id.tv_username_error, "请输入账号"),
            Triple(listOf("12345", "", ""), R.id.tv_username_error, "账号格式不正确，请输入手机号或邮箱"),
            Triple(listOf(user, "", ""), R.id.tv_password_error, "请输入密码"),
            Triple(listOf(user, "abc123", ""), R.id.tv_password_error, "请再次输入密码"),
            Triple(listOf(user, "abc123", "abc124"), R.id.tv_password_error, "两次输入的密码不一致"),
        )
        // All three fields are refilled each round, so earlier values never carry over into the
        // next case.
        for ((values, errorView, message) in checks) {
            fill(reg, R.id.et_username to values[0], R.id.et_password to values[1], R.id.et_password_check to values[2])
            click(reg, R.id.tv_register)
            assertEquals(message, text(reg, errorView))
        }
        // Every field now matches, so only the unfinished slider blocks registration.
        fill(reg, R.id.et_password_check to "abc123")
        click(reg, R.id.tv_register)
        assertEquals("请先完成滑动验证", toast())
        assertNull(vm.statusData.value)

        // The slider passes only when slid to the end; stopping short puts it back.
        val slider = reg.findViewById<SeekBar>(R.id.sv_verification)
        // Releasing at half the track puts progress back to 0.
        slide(slider, 0.5f)
        assertEquals(0, slider.progress)
        // The touch starts at 95% of the track while the thumb is at 0, so SlidingVerification
        // refuses the gesture and the tip keeps its instruction.
        slide(slider, 1.2f, from = 0.95f) // a tap at the end, off the thumb, does not count
        assertEquals(0, slider.progress)
        assertEquals("请按住滑块，拖动到最右边", text(reg, R.id.tv_verification_tip))
        // Dragging from the thumb to past the end (1.2) clamps progress to max, which passes the
        // verification.
        slide(slider, 1.2f)
        assertEquals(slider.max, slider.progress)
        assertEquals("验证通过", text(reg, R.id.tv_verification_tip))
        // The bar is locked once it passes, so it cannot be slid back.
        assertFalse(slider.isEnabled)

        click(reg, R.id.tv_register)
        // A successful registration opens the login screen with the new name remembered.
        val loginIntent = nextStarted()!!
        assertEquals(LoginActivity::class.java.name, loginIntent.component?.className)
        assertEquals(user, kv.decodeString("remember_username"))
        // The new account logs in with the password it was registered with.
        assertEquals(main, login(loginIntent, user, "abc123"))

        // The same name again: the server's error.
        val again = launch(RegisterActivity::class.java)
        fill(again, R.id.et_username to user, R.id.et_password to "abc123", R.id.et_password_check to "abc123")
        slide(again.findViewById(R.id.sv_verification), 1.2f)
        click(again, R.id.tv_register)
        // The toast shows code 20062 and the server's message after the screen's prefix.
        assertTrue(waitUntil { toast() == "注册失败:(20062)该账号已注册，请登录" })
        // A failed registration starts no screen.
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun forgottenPasswordIsResetWithTheSentCode() {
        firstLaunch()
        val name = kv.decodeString("remember_username")!!
        // Built directly so the test can destroy it at the end.
        val screen = Robolectric.buildActivity(ForGetPwdActivity::class.java).setup()
        val a = screen.get()
        click(a, R.id.send_sms_tv)
        // An empty name is checked before the slider.
        assertEquals("请输入手机号.", toast())
        fill(a, R.id.et_username to name)
        // Neither the code nor the reset is asked for before the slider is at its end.
        fill(a, R.id.et_sms_code to "123456", R.id.et_password to "newpw1", R.id.et_password_check to "newpw1")
        // Both the send button and the reset button refuse to act before the slider passes.
        for (button in listOf(R.id.send_sms_tv, R.id.tv_change_password)) {
            click(a, button)
            assertEquals("请先完成滑动验证", toast())
        }
        // The server recorded no code for the name, so no request went out.
        assertNull(server.lastCode(name))
        slide(a.findViewById(R.id.sb), 1.2f)
        click(a, R.id.send_sms_tv)
        assertTrue(waitUntil { toast() == "发送短信成功" })
        // Reads the code the server issued, as a user would from the SMS.
        val code = server.lastCode(name)!!

        fill(a, R.id.et_sms_code to code, R.id.et_password to "newpw1", R.id.et_password_check to "newpw2")
        click(a, R.id.tv_change_password)
        // Mismatched passwords are caught locally, before any request.
        assertEquals("两次密码不一致,请检查!", toast())
        // Any six digits that differ from the real code.
        val wrong = if (code == "000000") "111111" else "000000"
        fill(a, R.id.et_sms_code to wrong, R.id.et_password_check to "newpw1")
        click(a, R.id.tv_change_password)
        // The server refuses the wrong code.
        assertTrue(waitUntil { toast() == "修改失败: 验证码错误或已过期" })
        fill(a, R.id.et_sms_code to code)
        click(a, R.id.tv_change_password)
        assertTrue(waitUntil { toast() == "修改成功" })
        // A successful reset closes the screen.
        assertTrue(a.isFinishing)
        assertTrue(ShadowLog.getLogs().none { "newpw1" in it.msg }) // the new password is not logged
        screen.destroy()

        // The new password now logs in.
        assertEquals(main, login(null, name, "newpw1"))
    }

    @Test
    fun changePasswordChecksItsFieldsAndNeedsTheRightOldPassword() {
        firstLaunch()
        val a = launch(ChangePwdActivity::class.java)
        val vm = ViewModelProvider(a)[ChangePwdViewModel::class.java]
        // Each missing or invalid field is reported locally; the ViewModel check below confirms
        // nothing was sent.
        click(a, R.id.tv_change)
        assertEquals("请输入原密码", text(a, R.id.tv_original_password_error))
        fill(a, R.id.et_original_password to "123456")
        click(a, R.id.tv_change)
        assertEquals("请输入新密码", text(a, R.id.tv_new_password_error))
        fill(a, R.id.et_new_password to "123456")
        click(a, R.id.tv_change)
        // A new password equal to the old one is refused locally.
        assertEquals("新密码与原始密码一样，请重新输入", toast())
        fill(a, R.id.et_new_password to "12345")
        click(a, R.id.tv_change)
        // Five characters is under the six-character minimum.
        assertEquals("新密码不能小于 6 位", toast())
        assertNull(vm.statusData.value)

        fill(a, R.id.et_new_password to "abcdef")
        click(a, R.id.tv_change)
        // The original password 123456 is accepted.
        assertTrue(waitUntil { toast() == "修改密码成功" })
        // Changing the password also drops the remembered one.
        assertNull(kv.decodeString("remember_password"))
        // The old password no longer holds.
        fill(a, R.id.et_new_password to "zzzzzz")
        click(a, R.id.tv_change)
        // 123456 is still in the original field but is no longer the password, so the server
        // refuses.
        assertTrue(waitUntil { toast() == "密码修改失败:原密码错误" })
        assertEquals(1, ShadowToast.shownToastCount()) // answered once, not once per earlier tap
    }

    @Test
    fun bindPhoneAndEmailThenLogInWithTheBoundAccount() {
        firstLaunch()
        val phone = "13900000002"
        val a = launch(BandPhoneActivity::class.java)
        // Without an extra, the screen binds a phone number.
        assertEquals("绑定手机号", text(a, R.id.tv_title))
        // Ten digits are rejected before any request.
        fill(a, R.id.et_phone_number to "2390000000")
        click(a, R.id.tv_sms_code)
        assertEquals("请输入正确的手机号", toast())
        fill(a, R.id.et_phone_number to phone)
        click(a, R.id.tv_sms_code)
        assertTrue(waitUntil { toast() == "验证码已发送" })
        // Two digits fail the local code check.
        fill(a, R.id.et_sms_code to "12")
        click(a, R.id.btn_band)
        assertEquals("请输入正确的验证码", toast())
        fill(a, R.id.et_sms_code to server.lastCode(phone)!!)
        click(a, R.id.btn_band)
        // Binding starts the login screen with the bound account in bind_account.
        val toLogin = nextStarted()!!
        assertEquals(phone, toLogin.getStringExtra("bind_account"))
        // The bound phone logs in with the account's existing password.
        assertEquals(main, login(toLogin, phone, "123456"))

        val mail = "user@example.com"
        // isPhone set to false switches the same screen to e-mail mode.
        val b = launch(BandPhoneActivity::class.java, Intent(app, BandPhoneActivity::class.java).putExtra("isPhone", false))
        assertEquals("绑定邮箱", text(b, R.id.tv_title))
        // A phone number is not accepted as an e-mail.
        fill(b, R.id.et_phone_number to phone)
        click(b, R.id.tv_sms_code)
        assertEquals("请输入正确的邮箱", toast())
        fill(b, R.id.et_phone_number to mail)
        click(b, R.id.tv_sms_code)
        assertTrue(waitUntil { toast() == "验证码已发送" })
        fill(b, R.id.et_sms_code to server.lastCode(mail)!!)
        click(b, R.id.btn_band)
        // The login screen opens prefilled with the bound e-mail, which is also remembered.
        val login = open(nextStarted()!!)
        assertEquals(mail, text(login, R.id.et_username))
        assertEquals(mail, kv.decodeString("remember_username"))
    }

    /** Logs in on the login screen ([intent] as started by the app, or a fresh one); returns what it opens. */
    private fun login(intent: Intent?, user: String, password: String): String? {
        // A given intent is opened as the app would open it; otherwise a new login screen is
        // launched.
        val login = if (intent != null) open(intent) else launch(LoginActivity::class.java)
        fill(login, R.id.et_username to user, R.id.et_password to password)
        // Set directly rather than clicked, so the box ends checked whatever its starting state.
        login.findViewById<CheckBox>(R.id.cb_user_agreement).isChecked = true
        click(login, R.id.tv_login)
        // Null when the login started no other screen.
        return nextStarted()?.component?.className
    }

    /**
     * Binds a free port, then closes it, leaving a port that nothing listens on.
     */
    private fun closedHost() = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }

    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun fill(a: Activity, vararg fields: Pair<Int, String>) =
        fields.forEach { (id, value) -> a.findViewById<EditText>(id).setText(value) }

    private fun click(a: Activity, id: Int) {
        // Cleared first, so that toast() and shownToastCount only see what this click caused.
        ShadowToast.reset()
        a.findViewById<View>(id).performClick()
        // Used as a fixed wait, because the condition never holds; it gives replies and
        // main-thread work time to finish.
        waitUntil(200) { false }
    }

    /** Drags the slider from its thumb (or [from]) to [fraction] of its track and lets go, as a finger would. */
    private fun slide(bar: SeekBar, fraction: Float, from: Float? = null) {
        // Window coordinates, because the events are dispatched from the root view.
        val at = IntArray(2).also { bar.getLocationInWindow(it) }
        val y = at[1] + bar.height / 2f
        // Track width between the paddings; the fractions are measured along it.
        val track = bar.width - bar.paddingLeft - bar.paddingRight
        // Either the thumb's centre, shifted the same way SlidingVerification shifts touches, or
        // the given fraction of the track. Example: with paddingLeft 40 and a 400 px track, from
        // 0.95 starts 420 px into the bar.
        val start = at[0] + (if (from != null) bar.paddingLeft + from * track
        else bar.thumb.bounds.exactCenterX() + bar.paddingLeft - bar.thumbOffset)
        // A fraction over 1 lands past the track's end: 1.2 on that bar is 520 px in.
        val end = at[0] + bar.paddingLeft + fraction * track
        // All four events share one down time, so they form one gesture.
        val t = SystemClock.uptimeMillis()
        // A down, two moves and an up, 50 ms apart, so the seek bar sees a drag and not a tap.
        listOf(
            MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, start, y, 0),
            MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (start + end) / 2, y, 0),
            MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, end, y, 0),
            MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, end, y, 0),
        ).forEach { bar.rootView.dispatchTouchEvent(it) }
        // Lets the bar finish its release handling and any reset before the asserts.
        waitUntil(200) { false }
    }
}
