/*
 * Helpers for device IDs, network addresses, text matching and server failover, gathered in one
 * singleton object. getUniqueID hashes a MediaDrm device-unique property and falls back to
 * getAndroidId, which in turn falls back to the build fingerprint or a random UUID. Both paths go
 * through the private getMD5 extension and keep its first 8 hex characters. The
 * NetworkInterface-based helpers return fixed fallback strings when nothing matches or enumeration
 * throws. switchServer is the only member that writes persistent state: it reads and rewrites the
 * current_host, router_host and old_current_host keys in the default MMKV store.
 */
package com.quaterix.clash.util

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaDrm
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.provider.Settings
import android.text.TextUtils
import com.quaterix.clash.conf.Conf
import com.tencent.mmkv.MMKV
import com.yingmao.clash.common.log.Log
import java.net.NetworkInterface
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.Collections
import java.util.UUID
import java.util.regex.Pattern
import kotlin.random.Random

object Utils {

    /**
     * Delegates to Random.nextInt, so s is inclusive and e is exclusive, and e must exceed s or
     * the call throws; for example, (10, 100) yields 10..99.
     */
    fun generateRandomTwoDigitNumber(s: Int, e: Int): Int {
        return Random.nextInt(s, e)
    }

    /*将wlan0的硬件(MAC)地址以十六进制冒号格式输出*/
    fun getMacAddress(): String {
        try {
            val all: List<NetworkInterface> =
                Collections.list(NetworkInterface.getNetworkInterfaces())
            for (nif in all) {
                // Only the interface named wlan0 is considered; if there is none, the all-zero
                // string below is returned.
                if (nif.name != "wlan0") continue
                // wlan0's hardware address; an empty string when it has none.
                val macBytes = nif.hardwareAddress ?: return ""
                val res = ArrayList<String>()
                for (b in macBytes) {
                    // Each signed byte becomes two uppercase hex digits, so -1 gives FF and 10
                    // gives 0A.
                    res.add(String.format("%02X", b))
                }
                return res.joinToString(":")
            }
        } catch (ex: java.lang.Exception) {
            ex.printStackTrace()
        }
        return "00:00:00:00:00:00"
    }

    fun getDomainNameFromString(log: String): String? {
        // The match includes the arrow, which substringAfter strips; for example, "x -->
        // api.example.com:80" matches "--> api.example.com" and yields "api.example.com", while no
        // match yields null.
        val regex = Regex("-->\\s*([a-zA-Z0-9.-]+)\\.([a-zA-Z]{2,6})")
        return regex.find(log)?.value?.substringAfter("--> ")
            ?.substringBefore(":")
    }


    fun isEmail(email: String): Boolean {
        if (TextUtils.isEmpty(email)) return false
        val regex = Regex("[a-zA-Z0-9_.+-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]+")
        return regex.matches(email)
    }

    fun isPhoneNumber(phone: String): Boolean {
        if (TextUtils.isEmpty(phone)) return false
        // Accepts any 11-character string that begins with 1, such as 13800000000; the other
        // characters are not inspected.
        return phone.startsWith("1") && phone.length == 11
    }

    fun extractURL(inputString: String): String {
        val pattern = Pattern.compile("###(https?://\\S+?)###")
        val matcher = pattern.matcher(inputString)
        return if (matcher.find()) matcher.group(1) else ""
    }


    @SuppressLint("MissingPermission", "HardwareIds")
    fun getUniqueID(context: Context): String {
        var id: String = ""
        try {
            // MediaDrm is built for the scheme given by these two longs; if the constructor or the
            // property read throws, control passes to the Android ID fallback.
            val wideVineUuid = UUID(-0x121074568629b532L, -0x5c37d8232ae2de13L)
            val mediaDrm = MediaDrm(wideVineUuid)
            @Suppress("DEPRECATION") // close() needs API 28; release() frees the session on every API
            val wideVineId = try { mediaDrm.getPropertyByteArray(MediaDrm.PROPERTY_DEVICE_UNIQUE_ID) } finally { mediaDrm.release() }
            // contentToString renders the bytes as text like "[1, -2, ...]", and that text, not
            // the raw bytes, is what gets hashed.
            id = wideVineId.contentToString().getMD5().substring(0, 8)
        } catch (e: Exception) {
            id = getAndroidId(context)
        }
        return id
    }

    fun isHarmonyOs(): Boolean {
        // runCatching folds any reflection failure, such as a missing class or method, into false.
        return runCatching {
            Class.forName("com.huawei.system.BuildEx")
                .getMethod("getOsBrand")
                .invoke(null)
                .toString()
                .equals("Harmony", ignoreCase = true)
        }.getOrElse { false }
    }

    private fun getAndroidId(context: Context): String {
        var id: String = ""
        try {
            val androidId: String? =
                Settings.System.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            // A null or empty Android ID falls back to hashing Build.FINGERPRINT; any exception
            // yields 8 characters of a random UUID, which differ on each call.
            if (!TextUtils.isEmpty(androidId)) {
                id = androidId!!.getMD5().substring(0, 8)
            } else {
                val serial = Build.FINGERPRINT
                id = serial.getMD5().substring(0, 8)
            }
        } catch (e: java.lang.Exception) {
            id = UUID.randomUUID().toString().substring(0, 8)
        }
        return id
    }

    private fun String.getMD5(): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            md.update(this.toByteArray(StandardCharsets.UTF_8))
            val bytes = md.digest()
            val sb = StringBuilder()
            for (b in bytes) {
                // Masking with 0xff maps the signed byte to 0..255, which avoids a sign-extended
                // ffffff prefix; single-digit values get a leading 0, so 10 becomes "0a".
                val i: Int = b.toInt() and 0xff
                if (Integer.toHexString(i).length == 1) {
                    sb.append("0")
                    sb.append(Integer.toHexString(i))
                } else {
                    sb.append(Integer.toHexString(i))
                }
            }
            sb.toString()
        } catch (e: NoSuchAlgorithmException) {
            // This 36-character random UUID still satisfies callers that take substring(0, 8).
            UUID.randomUUID().toString()
        }
    }

    fun getIPAddress(): String {
        try {
            val interfaces = NetworkInterface.getNetworkInterfaces()
            while (interfaces.hasMoreElements()) {
                val networkInterface = interfaces.nextElement()
                val addresses = networkInterface.inetAddresses
                while (addresses.hasMoreElements()) {
                    val address = addresses.nextElement()
                    // Returns the first site-local address that is neither loopback nor
                    // link-local, in enumeration order; it may be IPv4 or IPv6.
                    if (!address.isLoopbackAddress && !address.isLinkLocalAddress && address.isSiteLocalAddress) {
                        return address.hostAddress
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return "0.0.0.0"
    }

    fun getIPAddress(context: Context): String {
        var ipAddress: String = ""
        val wifiManager =
            context.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?

        val wifiInfo: WifiInfo? = wifiManager!!.getConnectionInfo()
        val ipAddressInt = wifiInfo!!.getIpAddress()
        // The int stores the lowest byte as the first octet, so 0x0101A8C0 prints as 192.168.1.1.
        ipAddress = ((ipAddressInt and 0xFF).toString() + "."
                + ((ipAddressInt shr 8) and 0xFF) + "."
                + ((ipAddressInt shr 16) and 0xFF) + "."
                + ((ipAddressInt shr 24) and 0xFF))
        return ipAddress
    }

    fun isAppInstalled(context: Context, packageName: String): Boolean {
        return try {
            context.packageManager.getApplicationInfo(packageName, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Synchronized on the Utils object, so two callers cannot interleave their reads and rewrites
     * of the same MMKV keys.
     */
    @Synchronized
    fun switchServer(): Boolean {
        var flag = false;
        val mmkv = MMKV.defaultMMKV()
        var currentServer = mmkv.decodeString("current_host", "https://api.service.example")
        var routerServers = mmkv.decodeStringSet("router_host", HashSet())

        routerServers?.let {
            it.forEach {
                Log.d("url==>$it")
            }
            // An empty set returns false before anything is written.
            if (it.isEmpty()) {
                android.util.Log.d(Conf.TAG, "routerHost isEmpty")
                return false
            }

            android.util.Log.d(Conf.TAG, "routerHost not empty")
            // Entries equal to the current host are dropped, and the first different host is
            // removed and becomes current after the old host is saved. For example, with current A
            // and the set {A, B}, the set ends up empty, B becomes current, and the call returns
            // true.
            val iterator = it.iterator()
            while (iterator.hasNext()) {
                val server = iterator.next()
                if (server == currentServer) {
                    iterator.remove()
                    continue
                }
                mmkv.encode("old_current_host", currentServer)
                flag = true
                iterator.remove()
                currentServer = server
                break
            }

            // The set is written back even when no switch happened, so a set that held only the
            // current host is saved empty.
            mmkv.encode("router_host", it) // 保存更新后的路由列表
            mmkv.encode("current_host", currentServer) // 切换服务器
        }
        return flag
    }
}
