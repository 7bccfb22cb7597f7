// Stands in for the app's backend, which cannot be had: the accounts, codes, orders and records it keeps, in memory.
package backend

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.yingmao.clash.service.Keys
import java.math.BigDecimal
import java.math.RoundingMode
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

/** An error answer: [code] in the endpoint's code style, [message] shown by the screens. */
internal class ApiError(val code: Int, message: String, val data: Any? = null) : Exception(message)

/** A success answer's message and data. */
internal class Ok(val message: String, val data: Any? = null)

/**
 * How an endpoint writes its code: as a JSON string or number, and under which key the message
 * goes ("msg" for CheckLoginRsp and SubscriptionRsp, "message" elsewhere).
 */
internal enum class Style(val intCode: Boolean, val messageKey: String) {
    STR(false, "message"), INT(true, "message"), CHECK(true, "msg"), SUB(false, "msg")
}

/** [encoded]: the body is Base64 of the JSON (the createHttpsEncodeStr endpoints). */
internal class Endpoint(val style: Style, val ok: Int, val encoded: Boolean = false, val run: (Map<String, String>) -> Ok)

internal class Account(val userId: String, var name: String, val createdAt: Long) {
    var salt = ""
    var passwordHash = ""
    var vipUntil = createdAt // no VIP time of its own: expired from the start
    var points = 0
    var reward: BigDecimal = BigDecimal.ZERO.setScale(2)
    var perfect = false
    var command = ""
    var proxyPassword = ""
    val records = ArrayList<Map<String, Any?>>() // oldest first
}

internal class Order(
    val outTradeNo: String, val userId: String, val gradeId: Int, val amount: BigDecimal, val days: Int,
    var payType: Int,
) {
    var paidAt: Long? = null
}

internal class Grade(val id: Int, val amount: BigDecimal, val originalPrice: String, val days: Int, val monthlyAmount: String)

/** Every public function is called with the server's lock held. */
internal class BackendState(signature: String, private val url: String, private val ownPort: Int, private val latestVersion: Int) {
    private val ss1 = Keys.ss1(signature)
    private val ss2 = Keys.ss2(signature)
    private val registerKey = Keys.registerKey(signature)
    private val registerKiv = Keys.registerKiv(signature)

    private val random = SecureRandom()
    private val accounts = LinkedHashMap<String, Account>() // by userId
    private val phTokens = HashMap<String, String>() // token -> userId
    private val vpnTokens = HashMap<String, String>()
    private val pendingCodes = HashMap<String, Pair<String, Long>>() // target -> (code, expiry ms)
    private val sentCodes = HashMap<String, String>() // target -> last code sent
    private val orders = LinkedHashMap<String, Order>()
    private var nextUserId = 100001
    private val startedAt = System.currentTimeMillis()
    private val closedPorts = List(3) { freePort() }

    private val grades = listOf(
        Grade(1, BigDecimal("25"), "30", 30, "25.00"),
        Grade(2, BigDecimal("68"), "90", 90, "22.67"),
        Grade(3, BigDecimal("128"), "180", 180, "21.33"),
        Grade(4, BigDecimal("238"), "365", 365, "19.56"),
    )
    private val payTypes = listOf(
        mapOf("payModel" to 10, "payType" to 1, "payChannel" to "聚合支付", "payParam" to "alipay@聚合支付"),
        mapOf("payModel" to 10, "payType" to 2, "payChannel" to "聚合支付", "payParam" to "wxpay@聚合支付"),
        mapOf("payModel" to 11, "payType" to 1, "payChannel" to "快捷支付", "payParam" to "quick@快捷支付"),
    )

    val endpoints: Map<String, Endpoint> = mapOf(
        "registerByEncryption" to Endpoint(Style.STR, 10000) { registerEncrypted(it) },
        "register" to Endpoint(Style.STR, 10000) { register(it["phoneNumber"], it["password"], it["checkPassword"]) },
        "login" to Endpoint(Style.STR, 1000) { login(it) },
        "checkLogin" to Endpoint(Style.CHECK, 0) { checkLogin(it) },
        "appDataInfo" to Endpoint(Style.INT, 1000) { f ->
            val a = auth(f)
            // Gift days are always 0 in this stub, although HttpApi describes appDataInfo as
            // returning gift days as well as the reward balance.
            Ok("success", mapOf("dataGiftdays" to 0, "rewardTotalAmount" to a.reward.toPlainString()))
        },
        "appRewardAmount" to Endpoint(Style.INT, 1000) { withdraw(it) },
        "appDataSMSCode" to Endpoint(Style.INT, 1000) { f ->
            val target = bindTarget(f["phoneNumber"])
            if (byName(target) != null) throw ApiError(1006, "该手机号或邮箱已被绑定")
            sendCode(target)
            Ok("验证码已发送")
        },
        "appDataAlter" to Endpoint(Style.INT, 1000) { bind(it) },
        "appShareInfo" to Endpoint(Style.INT, 1000) { f ->
            val a = auth(f)
            Ok("success", mapOf(
                "shareInfo" to "邀请好友注册，好友每笔充值您可获得10%现金奖励。邀请码：${a.userId}",
                "shareUrl" to "$url/share/${a.userId}",
            ))
        },
        "phPwdSMSCode" to Endpoint(Style.STR, 1000) { f ->
            val a = byName(f["phoneNumber"]?.trim()) ?: throw ApiError(1001, "账号不存在")
            sendCode(a.name)
            Ok("验证码已发送")
        },
        "phChangeForget" to Endpoint(Style.STR, 1000) { resetPassword(it) },
        "changePwd" to Endpoint(Style.INT, 1000) { f ->
            val a = auth(f)
            if (!passwordMatches(a, f["oldPassword"].orEmpty())) throw ApiError(1010, "原密码错误")
            setPassword(a, checkedPassword(f["newPassword"], f["newPassword"]))
            Ok("密码修改成功")
        },
        "phOrderList" to Endpoint(Style.STR, 1000) { f ->
            val a = auth(f)
            Ok("success", mapOf("expensesRecords" to page(a.records.asReversed(), f), "total" to a.records.size))
        },
        "getActivity" to Endpoint(Style.INT, 200) { f ->
            auth(f)
            val all = activities()
            Ok("success", mapOf("data" to mapOf("list" to page(all, f), "total" to all.size)))
        },
        "getPointCardSurplus" to Endpoint(Style.STR, 1000) { f -> Ok("success", auth(f).points.toString()) },
        "getPhRechargeInfo" to Endpoint(Style.STR, 1000) { f ->
            auth(f)
            Ok("success", mapOf("grade" to grades.map(::gradeJson), "customizedProduct" to "影猫加速"))
        },
        "purePointCardPayment" to Endpoint(Style.STR, 1000) { payWithPoints(it) },
        "pay" to Endpoint(Style.STR, 1000) { createOrder(it) },
        "orderPayment" to Endpoint(Style.STR, 1000) { choosePayment(it) },
        "codePayStatus" to Endpoint(Style.INT, 1000) { paidStatus(it) },
        "webPayStatus" to Endpoint(Style.STR, 1000) { paidStatus(it) },
        "pcPayStatus" to Endpoint(Style.STR, 1000) { paidStatus(it) },
        "getAirportNode" to Endpoint(Style.SUB, 1000, encoded = true) { f ->
            val token = f["phToken"].orEmpty()
            auth(f)
            Ok("success", "$url/sub/$token")
        },
        "appUpgrade" to Endpoint(Style.INT, 1000, encoded = true) { f ->
            val current = f["versionNo"]?.trim()?.toIntOrNull() ?: throw ApiError(1003, "请求参数错误")
            Ok("success", if (current >= latestVersion) {
                mapOf("isUpgrade" to false, "isForce" to false)
            } else {
                mapOf("isUpgrade" to true, "isForce" to false, "versionPath" to "$url/download/$latestVersion",
                    "illustrate" to "发现新版本 $latestVersion，请更新后使用。")
            })
        },
        "getDomain" to Endpoint(Style.INT, 1000, encoded = true) {
            Ok("success", mapOf(
                "proxyPattern" to 1,
                "domain" to listOf("https://www.google.com/", "https://www.youtube.com/", "twitter.com", "telegram.org", "github.com"),
            ))
        },
    )

    // ---- test hooks (BackendServer's public API) ----

    fun payOrder(outTradeNo: String): Boolean {
        val order = orders[outTradeNo] ?: throw IllegalArgumentException("no order $outTradeNo")
        if (order.paidAt != null) return false
        val now = System.currentTimeMillis()
        order.paidAt = now
        val a = accounts.getValue(order.userId)
        extend(a, order.days, now)
        record(a, order.outTradeNo, order.days, order.payType, "0", order.amount.setScale(2).toPlainString(), now)
        return true
    }

    fun giveVipDays(account: String, days: Int) {
        require(days > 0) { "days must be positive" }
        extend(account(account), days, System.currentTimeMillis())
    }

    fun givePoints(account: String, points: Int) {
        require(points > 0) { "points must be positive" }
        account(account).points += points
    }

    fun giveReward(account: String, amount: String) {
        val add = BigDecimal(amount)
        require(add.signum() > 0) { "amount must be positive" }
        val a = account(account)
        a.reward = a.reward.add(add).setScale(2, RoundingMode.DOWN)
    }

    fun lastCode(account: String): String? = sentCodes[account.trim()]

    private fun account(name: String) = byName(name) ?: accounts[name] ?: throw IllegalArgumentException("no account $name")

    // ---- accounts ----

    private fun byName(name: String?): Account? = accounts.values.firstOrNull { it.name == name }

    private fun registerEncrypted(f: Map<String, String>): Ok {
        val hex = f["data"].orEmpty()
        // The splash screen encrypts with the register key, the register screen with ss1/ss2.
        val body = listOf(registerKey to registerKiv, ss1 to ss2).firstNotNullOfOrNull { (k, iv) ->
            decrypt(hex, k, iv)?.let { runCatching { JsonParser.parseString(it).asJsonObject }.getOrNull() }
        } ?: throw ApiError(20001, "注册数据无效")
        return register(body.str("androidDevice"), body.str("password"), body.str("checkPassword"))
    }

    private fun JsonObject.str(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    /**
     * Of the plain register form, only phoneNumber, password and checkPassword are read. The id,
     * clientIp and from fields that HttpApi lists for api/register are ignored here.
     */
    private fun register(nameIn: String?, password: String?, check: String?): Ok {
        val name = nameIn?.trim().orEmpty()
        if (!USERNAME.matches(name)) throw ApiError(20004, "账号格式不正确")
        if (byName(name) != null) throw ApiError(20062, "该账号已注册，请登录", mapOf("phoneNumber" to name))
        val pw = try {
            checkedPassword(password, check)
        } catch (e: ApiError) {
            throw ApiError(if (e.code == 1008) 20002 else 20003, e.message!!)
        }
        val a = Account((nextUserId++).toString(), name, System.currentTimeMillis())
        setPassword(a, pw)
        a.command = randomString("ABCDEFGHJKLMNPQRSTUVWXYZ23456789", 6)
        a.proxyPassword = randomString("abcdef0123456789", 16)
        accounts[a.userId] = a
        log("registered ${a.name} (id ${a.userId})")
        return Ok("注册成功", mapOf("phoneNumber" to a.name, "userId" to a.userId))
    }

    private fun login(f: Map<String, String>): Ok {
        val name = decrypt(f["phoneNumber"].orEmpty(), ss1, ss2)
        val password = decrypt(f["password"].orEmpty(), ss1, ss2)
        if (name == null || password == null) throw ApiError(1003, "登录数据无效")
        val a = byName(name.trim()) ?: throw ApiError(1001, "账号不存在")
        if (!passwordMatches(a, password)) throw ApiError(1002, "密码错误")
        val ph = randomString("0123456789abcdef", 32)
        val vpn = randomString("0123456789abcdef", 32)
        phTokens[ph] = a.userId
        vpnTokens[vpn] = a.userId
        return Ok("登录成功", mapOf("vpnToken" to vpn, "phToken" to ph, "userId" to a.userId))
    }

    private fun checkLogin(f: Map<String, String>): Ok {
        val a = auth(f)
        if (vpnTokens[f["token"].orEmpty()] != a.userId) throw ApiError(1004, "登录已失效，请重新登录")
        val userId = f["userId"].orEmpty()
        if (userId.isNotEmpty() && userId != a.userId) throw ApiError(1004, "登录已失效，请重新登录")
        return Ok("success", mapOf(
            "userId" to a.userId,
            "phoneNumber" to a.name,
            "expired" to (a.vipUntil <= System.currentTimeMillis()),
            "isPerfect" to a.perfect,
            "vpnExpireTime" to a.vipUntil,
            "userCommand" to a.command,
        ))
    }

    /** The account of phToken; a phoneNumber, when sent, must be its login name. */
    private fun auth(f: Map<String, String>): Account {
        val a = phTokens[f["phToken"].orEmpty()]?.let { accounts[it] } ?: throw ApiError(1004, "登录已失效，请重新登录")
        val name = f["phoneNumber"].orEmpty()
        if (name.isNotEmpty() && name != a.name) throw ApiError(1018, "账号与登录信息不符")
        return a
    }

    fun accountOfToken(token: String?): Account? = phTokens[token.orEmpty()]?.let { accounts[it] }

    private fun checkedPassword(password: String?, check: String?): String {
        val pw = password.orEmpty()
        if (pw != check.orEmpty()) throw ApiError(1008, "两次密码不一致")
        if (pw.length < 6) throw ApiError(1009, "密码长度不能少于6位")
        return pw
    }

    private fun setPassword(a: Account, password: String) {
        a.salt = randomString("0123456789abcdef", 16)
        a.passwordHash = sha256(a.salt + ":" + password)
    }

    private fun passwordMatches(a: Account, password: String) = sha256(a.salt + ":" + password) == a.passwordHash

    private fun resetPassword(f: Map<String, String>): Ok {
        val a = byName(f["phoneNumber"]?.trim()) ?: throw ApiError(1001, "账号不存在")
        val pw = checkedPassword(f["newPassword"], f["checkPassword"])
        useCode(a.name, f["SMSCode"])
        setPassword(a, pw)
        // A reset ends every session of the account.
        phTokens.values.removeAll { it == a.userId }
        vpnTokens.values.removeAll { it == a.userId }
        return Ok("密码已重置，请重新登录")
    }

    // ---- codes and binding ----

    private fun bindTarget(value: String?): String {
        val target = value?.trim().orEmpty()
        if (!PHONE.matches(target) && !EMAIL.matches(target)) throw ApiError(1005, "手机号或邮箱格式不正确")
        return target
    }

    private fun sendCode(target: String) {
        val code = randomString("0123456789", 6)
        pendingCodes[target] = code to System.currentTimeMillis() + CODE_TTL_MS
        sentCodes[target] = code
        log("code for $target: $code") // the SMS/e-mail gateway stand-in
    }

    private fun useCode(target: String, code: String?) {
        val pending = pendingCodes[target]
        if (pending == null || pending.second < System.currentTimeMillis() || pending.first != code?.trim()) {
            throw ApiError(1007, "验证码错误或已过期")
        }
        pendingCodes.remove(target)
    }

    private fun bind(f: Map<String, String>): Ok {
        val a = auth(f - "phoneNumber") // phoneNumber is the new name here
        if (f["vpnAccount"].orEmpty() != a.name) throw ApiError(1018, "账号与登录信息不符")
        val target = bindTarget(f["phoneNumber"])
        if (byName(target).let { it != null && it !== a }) throw ApiError(1006, "该手机号或邮箱已被绑定")
        useCode(target, f["SMSCode"])
        log("account ${a.userId} bound: ${a.name} -> $target")
        a.name = target
        a.perfect = true
        return Ok("绑定成功")
    }

    // ---- rewards ----

    private fun withdraw(f: Map<String, String>): Ok {
        val a = auth(f)
        val amount = f["rewardAmount"]?.trim()?.toBigDecimalOrNull()
        if (amount == null || amount.signum() <= 0 || amount.scale() > 2) throw ApiError(1011, "提现金额无效")
        if (f["payAccount"].orEmpty().trim().length < 3) throw ApiError(1020, "提现账号无效")
        if (amount > a.reward) throw ApiError(1012, "超过可提现金额")
        a.reward = a.reward.subtract(amount).setScale(2)
        log("withdrawal of $amount by ${a.userId} to ${f["payAccount"]?.trim()}")
        return Ok("提现申请已提交")
    }

    // ---- packages, orders and records ----

    private fun gradeJson(g: Grade) = mapOf(
        "id" to g.id, "amount" to g.amount.toPlainString(), "originalPrice" to g.originalPrice,
        "days" to g.days, "monthlyAmount" to g.monthlyAmount,
    )

    private fun grade(f: Map<String, String>): Grade =
        grades.firstOrNull { it.id.toString() == f["gradeId"] }
            ?: grades.firstOrNull { it.days.toString() == f["days"] && it.amount.compareTo(f["amount"]?.toBigDecimalOrNull() ?: BigDecimal(-1)) == 0 }
            ?: throw ApiError(1013, "套餐不存在")

    private fun extend(a: Account, days: Int, now: Long) {
        a.vipUntil = maxOf(a.vipUntil, now) + days * DAY_MS
    }

    private fun record(a: Account, orderNo: String, days: Int, payType: Int, points: String, paid: String, now: Long) {
        a.records += mapOf(
            "orderNumber" to orderNo, "rechargeDays" to days, "payType" to payType, "pointCard" to points,
            "rechargeDate" to formatTime(now), "rechargeValidity" to formatTime(a.vipUntil), "actuallyPaid" to paid,
        )
    }

    private fun payWithPoints(f: Map<String, String>): Ok {
        val a = auth(f)
        val g = grade(f)
        val cost = g.amount.setScale(0, RoundingMode.CEILING).toInt()
        if (a.points < cost) throw ApiError(1017, "点数不足")
        val now = System.currentTimeMillis()
        a.points -= cost
        extend(a, g.days, now)
        record(a, newTradeNo(now), g.days, 3, cost.toString(), "0.00", now)
        return Ok("点卡支付成功")
    }

    private fun createOrder(f: Map<String, String>): Ok {
        val a = auth(f)
        val g = grade(f)
        val now = System.currentTimeMillis()
        val payType = f["payType"]?.toIntOrNull()?.takeIf { it == 1 || it == 2 } ?: 1
        val order = Order(newTradeNo(now), a.userId, g.id, g.amount, g.days, payType)
        orders[order.outTradeNo] = order
        log("order ${order.outTradeNo}: ${g.days} days for ${g.amount} by ${a.userId} (unpaid)")
        return Ok("订单已生成", trade(order))
    }

    private fun trade(o: Order) = mapOf(
        "payUrl" to "$url/pay/${o.outTradeNo}", "payType" to payTypes, "totalFee" to o.amount.setScale(2).toPlainString(),
        "outTradeNo" to o.outTradeNo, "rechargeDays" to o.days.toString(), "userId" to o.userId,
    )

    private fun ownOrder(f: Map<String, String>): Order {
        val a = auth(f)
        return orders[f["outTradeNo"].orEmpty()]?.takeIf { it.userId == a.userId } ?: throw ApiError(1014, "订单不存在")
    }

    private fun choosePayment(f: Map<String, String>): Ok {
        val o = ownOrder(f)
        if (o.paidAt != null) throw ApiError(1015, "订单已支付")
        val model = f["payModel"]?.toIntOrNull()
        val type = f["payType"]?.toIntOrNull()
        if (payTypes.none { it["payModel"] == model && it["payType"] == type }) throw ApiError(1019, "支付方式无效")
        o.payType = type!!
        return Ok("success", trade(o))
    }

    private fun paidStatus(f: Map<String, String>): Ok {
        val o = ownOrder(f)
        if (o.paidAt == null) throw ApiError(1016, "订单未支付")
        return Ok("订单已支付")
    }

    private fun newTradeNo(now: Long): String {
        var no: String
        do {
            no = TRADE_NO.format(Instant.ofEpochMilli(now)) + randomString("0123456789", 6)
        } while (no in orders)
        return no
    }

    // ---- activities, subscription, pages ----

    var activitiesEnded = false

    fun activities(): List<Map<String, Any?>> {
        if (activitiesEnded) return emptyList()
        val created = formatTime(startedAt)
        fun act(id: Int, title: String, content: String, days: Int, link: String) = mapOf(
            "id" to id, "title" to title, "content" to content, "awardDay" to days, "vipRule" to 1, "status" to 1,
            "redirectLink" to link, "copyContent" to "", "clientType" to "android", "clientTypeArray" to listOf("android"),
            "startTime" to created, "endTime" to null, "createTime" to created,
        )
        return listOf(
            act(1, "绑定手机号或邮箱", "将设备账号绑定为手机号或邮箱，换机后用绑定账号登录；绑定后联系客服领取奖励。", 3, "BindAccount"),
            act(2, "加入用户群", "加入用户群并发送口令，由客服核实后发放会员时间。", 1, "$url/act/2"),
            act(3, "邀请好友", "好友通过您的邀请码注册并充值，您可获得现金奖励。", 3, "$url/act/3"),
            act(4, "每周反馈", "在用户群提交使用反馈，每周抽取用户赠送会员。", 1, "$url/act/4"),
            act(5, "节日活动", "节日期间加群发送口令参与抽奖。", 7, "$url/act/5"),
            act(6, "新手指南", "阅读新手指南，了解节点选择与代理模式。", 1, "$url/act/6"),
            act(7, "应用评价", "在应用商店评价后截图发送给客服。", 1, "$url/act/7"),
        )
    }

    /** The YAML and its subscription-userinfo header, or null for an unknown token. */
    fun subscription(token: String): Pair<String, String>? {
        val a = accountOfToken(token) ?: return null
        val nodes = listOf("香港 01" to ownPort, "日本 01" to closedPorts[0], "新加坡 01" to closedPorts[1], "美国 01" to closedPorts[2])
        val yaml = buildString {
            append("mixed-port: 7890\nallow-lan: false\nmode: rule\nlog-level: info\nproxies:\n")
            for ((name, port) in nodes) {
                append("  - {name: \"$name\", type: ss, server: 127.0.0.1, port: $port, cipher: aes-128-gcm, password: \"${a.proxyPassword}\", udp: true}\n")
            }
            append("proxy-groups:\n  - name: \"节点选择\"\n    type: select\n    proxies:\n      - \"自动选择\"\n")
            for ((name, _) in nodes) append("      - \"$name\"\n")
            append("  - name: \"自动选择\"\n    type: url-test\n    proxies:\n")
            for ((name, _) in nodes) append("      - \"$name\"\n")
            append("rules:\n  - MATCH,节点选择\n")
        }
        val info = "upload=0; download=0; total=107374182400; expire=${a.vipUntil / 1000}"
        return info to yaml
    }

    fun orderPage(outTradeNo: String): String? {
        val o = orders[outTradeNo] ?: return null
        val status = if (o.paidAt == null) "订单未支付" else "订单已支付"
        return html("订单 ${o.outTradeNo}", "<p>${o.days}天VIP，金额 ¥${o.amount.setScale(2).toPlainString()}</p><p><b>$status</b></p>")
    }

    fun rechargePage(token: String?): String {
        val a = accountOfToken(token) ?: return html("充值", "<p>登录已失效，请重新登录</p>")
        val rows = grades.joinToString("") { "<li>${it.days}天VIP ¥${it.amount.toPlainString()}（原价${it.originalPrice}元）</li>" }
        val unpaid = orders.values.filter { it.userId == a.userId && it.paidAt == null }
        val state = if (unpaid.isEmpty()) "订单未支付" else "订单 ${esc(unpaid.last().outTradeNo)} 未支付"
        return html("充值", "<p>账号：${esc(a.name)}</p><p>会员到期：${formatTime(a.vipUntil)}</p><ul>$rows</ul><p><b>$state</b></p>")
    }

    fun activityPage(id: String): String? = activities().firstOrNull { it["id"].toString() == id }?.let {
        html(it["title"].toString(), "<p>${esc(it["content"].toString())}</p><p>奖励时间：${it["awardDay"]} 天</p>")
    }

    fun sharePage(userId: String): String? = accounts[userId]?.let {
        html("邀请注册", "<p>邀请码：${esc(it.userId)}</p><p>注册时填写邀请码，充值后邀请人获得现金奖励。</p>")
    }

    // ---- helpers ----

    private fun <T> page(items: List<T>, f: Map<String, String>): List<T> {
        val pageNo = maxOf(1, f["pageno"]?.toIntOrNull() ?: 1)
        val size = (f["pageSize"]?.toIntOrNull() ?: 10).coerceIn(1, 100)
        val from = (pageNo - 1).toLong() * size
        if (from >= items.size) return emptyList()
        return items.subList(from.toInt(), minOf(items.size, from.toInt() + size)).toList()
    }

    private fun decrypt(hex: String, key: String, iv: String): String? = try {
        require(hex.isNotEmpty() && hex.length % 2 == 0)
        val bytes = ByteArray(hex.length / 2) { hex.substring(2 * it, 2 * it + 2).toInt(16).toByte() }
        val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
        cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv.toByteArray()))
        String(cipher.doFinal(bytes), Charsets.UTF_8)
    } catch (e: Exception) {
        null
    }

    private fun randomString(alphabet: String, length: Int) = String(CharArray(length) { alphabet[random.nextInt(alphabet.length)] })

    private fun sha256(s: String) =
        MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    private fun formatTime(ms: Long): String = TIME.format(Instant.ofEpochMilli(ms))

    private fun freePort(): Int = java.net.ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }

    companion object {
        const val DAY_MS = 86_400_000L
        const val CODE_TTL_MS = 10 * 60_000L
        val USERNAME = Regex("^[A-Za-z0-9_.+@-]{6,64}$")
        val PHONE = Regex("^1\\d{10}$")
        val EMAIL = Regex("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]+")
        val TIME: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneId.systemDefault())
        val TRADE_NO: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(ZoneId.systemDefault())

        fun log(s: String) = println("[backend] $s")

        fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

        fun html(title: String, body: String) =
            "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">" +
                "<title>${esc(title)}</title></head><body><h3>${esc(title)}</h3>$body</body></html>"
    }
}
