// Stand-in for Tencent MMKV (its native library cannot load on the JVM): a small persistent key-value store with the members the app calls, kept as JSON under filesDir/mmkv.
package com.tencent.mmkv

import android.content.Context
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File

/**
 * Values are typed (String, Boolean, Long, string set); the whole map is written to
 * mmkv.default.json after every change (through a temporary file, then a rename), and read back
 * by [initialize]. Reading a key as another type gives the default. Every member is synchronized.
 */
class MMKV private constructor(private val file: File) {

    companion object {
        private const val DEFAULT_ID = "mmkv.default"

        @Volatile
        private var defaultInstance: MMKV? = null

        /**
         * Uses context.filesDir/mmkv as the root and (re)loads the default instance from it, so a
         * new Application (a fresh test) reads its own files. Returns the root directory.
         */
        @JvmStatic
        fun initialize(context: Context): String {
            val root = File(context.filesDir, "mmkv")
            root.mkdirs()
            val kv = MMKV(File(root, "$DEFAULT_ID.json"))
            kv.load()
            defaultInstance = kv
            return root.absolutePath
        }

        @JvmStatic
        fun defaultMMKV(): MMKV =
            defaultInstance ?: throw IllegalStateException("You should Call MMKV.initialize() first.")
    }

    private val values = LinkedHashMap<String, Any>()

    @Synchronized
    fun decodeString(key: String): String? = decodeString(key, null)

    @Synchronized
    fun decodeString(key: String, defaultValue: String?): String? = values[key] as? String ?: defaultValue

    @Synchronized
    fun decodeBool(key: String): Boolean = decodeBool(key, false)

    @Synchronized
    fun decodeBool(key: String, defaultValue: Boolean): Boolean = values[key] as? Boolean ?: defaultValue

    @Synchronized
    fun decodeLong(key: String): Long = decodeLong(key, 0L)

    @Synchronized
    fun decodeLong(key: String, defaultValue: Long): Long = values[key] as? Long ?: defaultValue

    @Synchronized
    fun decodeStringSet(key: String): Set<String>? = decodeStringSet(key, null)

    /** A new mutable copy each time (the caller may remove through its iterator), or [defaultValue] copied. */
    @Synchronized
    fun decodeStringSet(key: String, defaultValue: Set<String>?): MutableSet<String>? {
        val stored = values[key]
        // The copy keeps the stored set's insertion order, whereas MMKV rebuilds the set as a
        // HashSet, so callers there cannot rely on any order.
        if (stored is Set<*>) return stored.mapTo(LinkedHashSet()) { it.toString() }
        return defaultValue?.let { LinkedHashSet(it) }
    }

    /** A null value removes the key, as MMKV does. */
    @Synchronized
    fun encode(key: String, value: String?): Boolean = put(key, value)

    @Synchronized
    fun encode(key: String, value: Boolean): Boolean = put(key, value)

    @Synchronized
    fun encode(key: String, value: Long): Boolean = put(key, value)

    /** A null value removes the key, as MMKV does. */
    @Synchronized
    fun encode(key: String, value: Set<String>?): Boolean = put(key, value?.let { LinkedHashSet(it) })

    @Synchronized
    fun removeValueForKey(key: String) {
        if (values.containsKey(key)) put(key, null)
    }

    private fun put(key: String, value: Any?): Boolean {
        if (value == null) values.remove(key) else values[key] = value
        return try {
            save()
            true
        } catch (e: Exception) {
            android.util.Log.e("MMKV", "writing ${file.path} failed: ${e.message}")
            false
        }
    }

    @Synchronized
    private fun load() {
        values.clear()
        if (!file.isFile) return
        val root = try {
            JsonParser.parseString(file.readText()).asJsonObject
        } catch (e: Exception) {
            android.util.Log.e("MMKV", "reading ${file.path} failed: ${e.message}")
            return
        }
        for ((key, entry) in root.entrySet()) {
            val obj = entry as? JsonObject ?: continue
            val v = obj.get("v") ?: continue
            try {
                when (obj.get("t")?.asString) {
                    "s" -> values[key] = v.asString
                    "b" -> values[key] = v.asBoolean
                    "l" -> values[key] = v.asLong
                    "ss" -> values[key] = v.asJsonArray.mapTo(LinkedHashSet()) { it.asString }
                }
            } catch (e: Exception) {
                android.util.Log.e("MMKV", "skipping malformed entry $key: ${e.message}")
            }
        }
    }

    private fun save() {
        val root = JsonObject()
        for ((key, value) in values) {
            val entry = JsonObject()
            when (value) {
                is String -> {
                    entry.addProperty("t", "s")
                    entry.addProperty("v", value)
                }
                is Boolean -> {
                    entry.addProperty("t", "b")
                    entry.addProperty("v", value)
                }
                is Long -> {
                    entry.addProperty("t", "l")
                    entry.addProperty("v", value)
                }
                is Set<*> -> {
                    entry.addProperty("t", "ss")
                    entry.add("v", JsonArray().apply { value.forEach { add(it.toString()) } })
                }
                else -> continue
            }
            root.add(key, entry)
        }
        file.parentFile?.mkdirs()
        val tmp = File(file.parentFile, file.name + ".tmp")
        tmp.writeText(root.toString())
        if (!tmp.renameTo(file)) {
            file.delete()
            if (!tmp.renameTo(file)) throw java.io.IOException("cannot write ${file.path}")
        }
    }
}
