// Stand-in for the engine and service modules' in-process state: profiles kept under filesDir/clash/profiles, the active profile's proxy groups, overrides, selections and delays; it routes no traffic.
package com.yingmao.clash.service

import android.content.Context
import android.content.Intent
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.yingmao.clash.common.constants.Intents
import com.yingmao.clash.common.log.Log
import com.yingmao.clash.core.Clash
import com.yingmao.clash.core.model.ConfigurationOverride
import com.yingmao.clash.core.model.Proxy
import com.yingmao.clash.core.model.ProxyGroup
import com.yingmao.clash.core.model.ProxySort
import com.yingmao.clash.core.model.TunnelState
import com.yingmao.clash.service.model.FetchStatus
import com.yingmao.clash.service.model.Profile
import com.yingmao.clash.service.remote.IFetchObserver
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.Socket
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.EnumMap
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor

/**
 * One instance per Application ([of]), shared by every ClashManager, ProfileManager and the
 * TunService stand-in. Profile metadata is kept as JSON in profiles.json beside the fetched
 * configurations (<uuid>.yaml), so it survives a process restart; overrides, selections and
 * delays live in memory only.
 *
 * Broadcasts go to the app's own package:
 * - ACTION_PROFILE_CHANGED after create, patch, delete, setActive, commit and update;
 * - ACTION_PROFILE_UPDATE_COMPLETED / ACTION_PROFILE_UPDATE_FAILED (EXTRA_UUID, EXTRA_FAIL_REASON)
 *   after commit and update;
 * - ACTION_NODE_LIST ("node_list") and ACTION_PROFILE_LOADED (EXTRA_UUID) whenever the active
 *   profile's configuration is loaded: after setActive, and after commit or update of the active
 *   profile;
 * - ACTION_OVERRIDE_CHANGED after patchOverride.
 */
internal class ClashEngine private constructor(private val context: Context) {

    companion object {
        /** The client name the app itself sends when it reads a subscription, so a server answers both with Clash YAML. */
        private const val USER_AGENT = "ClashforWindows/0.19.23"
        private const val GLOBAL = "GLOBAL"
        private const val CONNECT_TIMEOUT_MS = 2000
        private const val FETCH_STAGES = 3

        @Volatile
        private var current: ClashEngine? = null

        /** The engine of [context]'s Application; a new Application (a fresh test) gets a fresh engine read from its files dir. */
        fun of(context: Context): ClashEngine {
            val app = context.applicationContext ?: context
            synchronized(this) {
                val engine = current
                if (engine != null && engine.context === app) return engine
                return ClashEngine(app).also { current = it }
            }
        }
    }

    /** A proxy group as written in the profile; [members] are proxy or group names. */
    private class GroupDef(val name: String, val type: String, val members: List<String>) {
        val selectable: Boolean get() = type.equals("select", ignoreCase = true)
    }

    /** The parsed configuration of the active profile. */
    private class Loaded(
        val uuid: UUID,
        val mode: TunnelState.Mode?,
        val proxies: List<Map<*, *>>,
        val groups: LinkedHashMap<String, GroupDef>,
        val global: GroupDef,
    ) {
        val proxyByName: Map<String, Map<*, *>> = proxies.associateBy { it["name"].toString() }
    }

    private val lock = Any()
    private val gson = Gson()
    private val profilesDir = File(File(context.filesDir, "clash"), "profiles")
    private val storeFile = File(profilesDir, "profiles.json")

    /** Guarded by [lock], in creation order. */
    private val profiles = ArrayList<Profile>()

    /** Guarded by [lock]; null while no active profile has a configuration. */
    private var loaded: Loaded? = null

    /** Group name to the selected member; guarded by [lock]. */
    private val selections = HashMap<String, String>()

    /** Guarded by [lock]. */
    private val overrides = EnumMap<Clash.OverrideSlot, ConfigurationOverride>(Clash.OverrideSlot::class.java)

    /** Proxy name to the last measured delay in ms (65535 = failed). */
    private val delays = ConcurrentHashMap<String, Int>()

    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    init {
        synchronized(lock) {
            readStore()
            loadActiveLocked()
        }
    }

    // ---- profiles ----

    fun queryAll(): List<Profile> = synchronized(lock) { profiles.toList() }

    fun queryActive(): Profile? = synchronized(lock) { profiles.firstOrNull { it.active } }

    fun queryByUUID(uuid: UUID): Profile? = synchronized(lock) { profiles.firstOrNull { it.uuid == uuid } }

    fun create(type: Profile.Type, name: String): UUID {
        val uuid = UUID.randomUUID()
        synchronized(lock) {
            profiles.add(Profile(name = name, uuid = uuid, type = type))
            writeStore()
        }
        Log.d("profile created: $name $uuid")
        send(Intents.ACTION_PROFILE_CHANGED) { putExtra(Intents.EXTRA_UUID, uuid.toString()) }
        return uuid
    }

    fun patch(uuid: UUID, name: String, source: String, interval: Long) {
        synchronized(lock) {
            val index = indexOf(uuid)
            profiles[index] = profiles[index].copy(name = name, source = source, interval = interval)
            writeStore()
        }
        send(Intents.ACTION_PROFILE_CHANGED) { putExtra(Intents.EXTRA_UUID, uuid.toString()) }
    }

    fun delete(uuid: UUID) {
        synchronized(lock) {
            val index = profiles.indexOfFirst { it.uuid == uuid }
            if (index < 0) return
            val removed = profiles.removeAt(index)
            yamlFile(uuid).delete()
            if (removed.active || loaded?.uuid == uuid) {
                loaded = null
                selections.clear()
            }
            writeStore()
        }
        Log.d("profile deleted: $uuid")
        send(Intents.ACTION_PROFILE_CHANGED) { putExtra(Intents.EXTRA_UUID, uuid.toString()) }
    }

    /** An unknown profile is ignored. Loads the profile's configuration when it has been fetched. */
    fun setActive(profile: Profile) {
        val config = synchronized(lock) {
            if (profiles.none { it.uuid == profile.uuid }) {
                Log.e("setActive: unknown profile ${profile.uuid}")
                return
            }
            for (i in profiles.indices) {
                profiles[i] = profiles[i].copy(active = profiles[i].uuid == profile.uuid)
            }
            writeStore()
            loadActiveLocked()
        }
        send(Intents.ACTION_PROFILE_CHANGED) { putExtra(Intents.EXTRA_UUID, profile.uuid.toString()) }
        config?.let { announce(it) }
    }

    /**
     * Fetches the profile's source, verifies it is a YAML mapping and keeps it as <uuid>.yaml.
     * Every stage is reported to [observer]; the last report is Done or Failed. Throws an
     * IOException with the reason on failure (after ACTION_PROFILE_UPDATE_FAILED).
     */
    fun fetch(uuid: UUID, observer: IFetchObserver?) {
        var stage = 0
        try {
            val profile = queryByUUID(uuid) ?: throw IllegalArgumentException("profile $uuid not found")
            observer?.updateStatus(FetchStatus(FetchStatus.Action.Fetching, listOf(profile.source), stage, FETCH_STAGES))
            val text = download(profile)
            stage = 1
            observer?.updateStatus(FetchStatus(FetchStatus.Action.Verifying, listOf(text.length.toString()), stage, FETCH_STAGES))
            parse(uuid, text)
            stage = 2
            writeAtomically(yamlFile(uuid), text)
        } catch (e: Exception) {
            val reason = e.message ?: e.javaClass.simpleName
            Log.e("profile $uuid fetch failed: $reason")
            observer?.updateStatus(FetchStatus(FetchStatus.Action.Failed, listOf(reason), stage, FETCH_STAGES))
            send(Intents.ACTION_PROFILE_UPDATE_FAILED) {
                putExtra(Intents.EXTRA_UUID, uuid.toString())
                putExtra(Intents.EXTRA_FAIL_REASON, reason)
            }
            throw if (e is IOException) e else IOException(reason, e)
        }

        var name = ""
        val config = synchronized(lock) {
            val index = profiles.indexOfFirst { it.uuid == uuid }
            if (index < 0) {
                // Deleted while it was being fetched.
                yamlFile(uuid).delete()
                null
            } else {
                name = profiles[index].name
                if (profiles[index].active) loadActiveLocked() else null
            }
        }
        Log.d("profile $uuid fetched")
        observer?.updateStatus(FetchStatus(FetchStatus.Action.Done, listOf(name), FETCH_STAGES, FETCH_STAGES))
        send(Intents.ACTION_PROFILE_UPDATE_COMPLETED) { putExtra(Intents.EXTRA_UUID, uuid.toString()) }
        send(Intents.ACTION_PROFILE_CHANGED) { putExtra(Intents.EXTRA_UUID, uuid.toString()) }
        config?.let { announce(it) }
    }

    // ---- proxy groups ----

    fun queryProxyGroupNames(excludeNotSelectable: Boolean): List<String> = synchronized(lock) {
        val config = loaded ?: return emptyList()
        val groups = if (modeLocked(config) == TunnelState.Mode.Global) {
            listOf(config.global) + config.groups.values
        } else {
            config.groups.values.toList()
        }
        groups.filter { !excludeNotSelectable || it.selectable }.map { it.name }
    }

    fun queryProxyGroup(name: String, proxySort: ProxySort): ProxyGroup = synchronized(lock) {
        val config = loaded ?: return ProxyGroup(name, "", "", emptyList())
        val group = groupOf(config, name) ?: return ProxyGroup(name, "", "", emptyList())
        val proxies = group.members.map { Proxy(it, delayOf(config, it, HashSet())) }
        val sorted = when (proxySort) {
            ProxySort.Default -> proxies
            ProxySort.Title -> proxies.sortedBy { it.name }
            ProxySort.Delay -> proxies.sortedBy { if (it.delay > 0) it.delay else Int.MAX_VALUE }
        }
        ProxyGroup(group.name, group.type, nowOf(config, group, HashSet()), sorted)
    }

    /**
     * Measures a TCP connect to server:port of every proxy reachable from [group] (nested groups
     * included), in parallel, and returns when all are measured.
     */
    suspend fun healthCheck(group: String) {
        val targets = synchronized(lock) {
            val config = loaded ?: return
            val start = groupOf(config, group) ?: return
            val found = LinkedHashMap<String, Map<*, *>>()
            collectProxies(config, start, HashSet(), found)
            found
        }
        coroutineScope {
            for ((name, proxy) in targets) {
                launch(Dispatchers.IO) { delays[name] = measure(proxy) }
            }
        }
        Log.d("healthCheck $group: ${targets.keys.associateWith { delays[it] }}")
    }

    /** Only select groups (GLOBAL included) take a selection, and only of one of their members. */
    fun patchSelector(group: String, name: String): Boolean = synchronized(lock) {
        val config = loaded ?: return false
        val def = groupOf(config, group) ?: return false
        if (!def.selectable || name !in def.members) return false
        selections[def.name] = name
        Log.d("selector $group -> $name")
        true
    }

    // ---- overrides ----

    fun queryOverride(slot: Clash.OverrideSlot): ConfigurationOverride = synchronized(lock) {
        overrides[slot]?.copy() ?: ConfigurationOverride()
    }

    fun patchOverride(slot: Clash.OverrideSlot, configuration: ConfigurationOverride) {
        synchronized(lock) {
            overrides[slot] = configuration.copy()
        }
        Log.d("override $slot -> ${configuration.mode}")
        send(Intents.ACTION_OVERRIDE_CHANGED)
    }

    // ---- internals ----

    private fun indexOf(uuid: UUID): Int {
        val index = profiles.indexOfFirst { it.uuid == uuid }
        require(index >= 0) { "profile $uuid not found" }
        return index
    }

    private fun yamlFile(uuid: UUID) = File(profilesDir, "$uuid.yaml")

    /** Session over Persist over the profile's own `mode`, Rule when none says. */
    private fun modeLocked(config: Loaded): TunnelState.Mode =
        overrides[Clash.OverrideSlot.Session]?.mode
            ?: overrides[Clash.OverrideSlot.Persist]?.mode
            ?: config.mode
            ?: TunnelState.Mode.Rule

    private fun groupOf(config: Loaded, name: String): GroupDef? =
        if (name == GLOBAL) config.global else config.groups[name]

    /** A proxy's measured delay (0 = not yet); a group's is that of the member it uses now. */
    private fun delayOf(config: Loaded, member: String, visiting: MutableSet<String>): Int {
        if (config.proxyByName.containsKey(member)) return delays[member] ?: 0
        val group = groupOf(config, member) ?: return 0
        if (!visiting.add(group.name)) return 0
        val now = nowOf(config, group, visiting)
        return if (now.isEmpty()) 0 else delayOf(config, now, visiting)
    }

    private fun nowOf(config: Loaded, group: GroupDef, visiting: MutableSet<String>): String {
        if (group.members.isEmpty()) return ""
        visiting.add(group.name)
        val alive = { m: String -> delayOf(config, m, HashSet(visiting)).let { it in 1 until Proxy.DELAY_FAILED } }
        // Load-balance, relay and any other type not named below report one member (a selection is
        // only ever stored for select groups), while in the Clash core a load-balance group
        // spreads connections over its members instead of using one.
        return when (group.type.lowercase()) {
            "url-test" -> group.members.filter(alive)
                .minByOrNull { delayOf(config, it, HashSet(visiting)) } ?: group.members[0]
            "fallback" -> group.members.firstOrNull(alive) ?: group.members[0]
            else -> selections[group.name]?.takeIf { it in group.members } ?: group.members[0]
        }
    }

    private fun collectProxies(config: Loaded, group: GroupDef, visited: MutableSet<String>, out: MutableMap<String, Map<*, *>>) {
        if (!visited.add(group.name)) return
        for (member in group.members) {
            val proxy = config.proxyByName[member]
            if (proxy != null) {
                out[member] = proxy
            } else {
                groupOf(config, member)?.let { collectProxies(config, it, visited, out) }
            }
        }
    }

    private fun measure(proxy: Map<*, *>): Int {
        val server = proxy["server"]?.toString()
        val port = (proxy["port"] as? Number)?.toInt() ?: proxy["port"]?.toString()?.trim()?.toIntOrNull()
        if (server.isNullOrBlank() || port == null) return Proxy.DELAY_FAILED
        val start = System.nanoTime()
        return try {
            // A direct TCP connect from the device to the proxy's server; the Clash core instead
            // measures delay with a URL test, an HTTP request sent through the proxy, so delays
            // measured here are not comparable with its own.
            Socket().use { it.connect(InetSocketAddress(server, port), CONNECT_TIMEOUT_MS) }
            ((System.nanoTime() - start) / 1_000_000L).toInt().coerceIn(1, Proxy.DELAY_FAILED - 1)
        } catch (e: Exception) {
            Proxy.DELAY_FAILED
        }
    }

    private fun download(profile: Profile): String {
        require(profile.source.isNotBlank()) { "profile ${profile.name} has no source" }
        val request = Request.Builder().url(profile.source).header("User-Agent", USER_AGENT).build()
        return http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code} from ${profile.source}")
            response.body?.string() ?: throw IOException("empty response from ${profile.source}")
        }
    }

    /** Throws an IOException unless [text] is a YAML mapping. */
    private fun parse(uuid: UUID, text: String): Loaded {
        val root = try {
            Yaml(SafeConstructor(LoaderOptions())).load<Any?>(text)
        } catch (e: Exception) {
            throw IOException("invalid configuration: ${e.message}", e)
        }
        if (root !is Map<*, *>) throw IOException("invalid configuration: not a YAML mapping")

        // Any map with a name counts as a proxy, and group members may name nothing defined; the
        // Clash core instead rejects the whole configuration when a proxy is malformed or a group
        // refers to a name it cannot find.
        val proxies = (root["proxies"] as? List<*>).orEmpty()
            .filterIsInstance<Map<*, *>>()
            .filter { it["name"] != null }
        val groups = LinkedHashMap<String, GroupDef>()
        var global: GroupDef? = null
        for (g in (root["proxy-groups"] as? List<*>).orEmpty().filterIsInstance<Map<*, *>>()) {
            val name = g["name"]?.toString() ?: continue
            // A group without a type is taken as select here; the Clash core rejects a group whose
            // type is missing or unsupported.
            val type = g["type"]?.toString() ?: "select"
            val members = (g["proxies"] as? List<*>).orEmpty().mapNotNull { it?.toString() }
            val def = GroupDef(name, type, members)
            // A later group with an already used name is dropped here, while the Clash core
            // refuses a configuration with duplicate group names.
            if (name == GLOBAL) global = def else groups.putIfAbsent(name, def)
        }
        // Without its own GLOBAL, the engine's GLOBAL holds the built-ins, every group and every proxy.
        val globalDef = global ?: GroupDef(
            GLOBAL,
            "select",
            listOf("DIRECT", "REJECT") + groups.keys + proxies.map { it["name"].toString() }
        )
        // A mode value that matches no enum name becomes null here and so falls back to Rule in
        // modeLocked, whereas the Clash core fails to load a configuration with an invalid mode.
        val mode = root["mode"]?.toString()?.let { m ->
            TunnelState.Mode.values().firstOrNull { it.name.equals(m, ignoreCase = true) }
        }
        return Loaded(uuid, mode, proxies, groups, globalDef)
    }

    /** Loads the active profile's configuration into [loaded]; returns it, or null when there is none. Call with [lock] held. */
    private fun loadActiveLocked(): Loaded? {
        val active = profiles.firstOrNull { it.active }
        val file = active?.let { yamlFile(it.uuid) }
        val config = if (active != null && file != null && file.isFile) {
            try {
                parse(active.uuid, file.readText())
            } catch (e: Exception) {
                Log.e("loading profile ${active.uuid} failed: ${e.message}")
                null
            }
        } else {
            null
        }
        if (config == null || loaded?.uuid != config.uuid) selections.clear()
        loaded = config
        return config
    }

    /** ACTION_NODE_LIST with every proxy map re-serialised as a JSON object inside a JSON string, then ACTION_PROFILE_LOADED. */
    private fun announce(config: Loaded) {
        val nodes = JsonArray()
        for (proxy in config.proxies) {
            nodes.add(gson.toJson(proxy))
        }
        send(Intents.ACTION_NODE_LIST) { putExtra("node_list", nodes.toString()) }
        send(Intents.ACTION_PROFILE_LOADED) { putExtra(Intents.EXTRA_UUID, config.uuid.toString()) }
    }

    private fun send(action: String, extras: Intent.() -> Unit = {}) {
        val intent = Intent(action).setPackage(context.packageName)
        intent.extras()
        context.sendBroadcast(intent)
    }

    private fun readStore() {
        profiles.clear()
        if (!storeFile.isFile) return
        try {
            val stored = gson.fromJson(storeFile.readText(), Array<Profile>::class.java)
            stored?.filterNotNull()?.let { profiles.addAll(it) }
        } catch (e: Exception) {
            Log.e("reading ${storeFile.path} failed: ${e.message}")
        }
    }

    private fun writeStore() {
        writeAtomically(storeFile, gson.toJson(profiles))
    }

    /** Each write has its own temporary file, so concurrent fetches of one profile never remove each other's result. */
    private fun writeAtomically(file: File, text: String) {
        file.parentFile?.mkdirs()
        val tmp = File.createTempFile(file.name, ".tmp", file.parentFile)
        try {
            tmp.writeText(text)
            Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } finally {
            tmp.delete()
        }
    }
}
