package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import java.io.File
import java.security.MessageDigest
import java.time.Instant
import org.tinylog.kotlin.Logger

// Other callers name this settings model AppSettings.
typealias AppSettings = Notifier

class Notifier(var root: ObjectNode = buildObject(), ) {
    fun getSnapshot(): UpdateSettings {
        val pollSeconds = root.a(strings[3]).asObject()
            .a(strings[52]).asObject()
            .a(strings[20]).asObject()
            .a(strings[19]).getInt(10000)
        val skipUpdate = isSkipUpdate
        Logger.info(
            "${strings[84]}$pollSeconds${strings[98]}$skipUpdate"
        )
        return UpdateSettings(skipUpdate, pollSeconds)
    }
    val channel: String
        get() = (root.a(strings[99]).asObject().a(strings[65])?.o() ?: "")
    val isAutoUpdate: Boolean
        get() = root.a(strings[82]).asObject().a(strings[85])?.p() ?: false
    val language: String
        get() = root.a(strings[70]).asObject().a(strings[103]).asObject().a(strings[42])?.o() ?: ""
    val downloadUrl: String
        get() = root.a(strings[70]).asObject().a(strings[39])?.o() ?: ""
    val retryCount: Int
        get() = root.a(strings[70]).asObject().a(strings[32])?.let {
            if (it.k()) it.u() else it.o()?.toIntOrNull()
        } ?: 0
    val isAnalyticsEnabled: Boolean
        get() {
            return root.a(strings[46]).getBoolean(true)
        }
    val locale: String
        get() = root.a(strings[29]).asObject().a(strings[26])?.o() ?: ""
    val isAutoStart: Boolean
        get() {
            val n = root.a(strings[40]).asObject().a(strings[22])
            return if (n != null) n.getBoolean() else AppConstants.defaultAutoStart()
        }
    val dataDir: String
        get() {
            return (root.a(strings[40]).asObject().a(strings[15])?.o() ?: strings[63])
        }
    val isLoggedIn: Boolean
        get() {
            return root.a(strings[96]).asObject().a(strings[23]).getBoolean(false)
        }
    val cacheDir: String
        get() {
            val userDir = root.a(strings[62])?.getString()
            return if (userDir.isNullOrEmpty()) AppPaths.cacheDirPath
            else (if (userDir.startsWith("")) AppPaths.userHomeDir.absolutePath + userDir.substring(1) else userDir)
        }
    val token: String
        get() {
            return root.a(strings[49]).asObject().a(strings[21]).asObject().a(strings[35]).getString()
        }

    // The keystore path that `token` reads (CertificateStore's FileWriterAction sets it).
    fun setToken(path: String) {
        putString(path, strings[49], strings[21], strings[35])
    }
    val userId: String
        get() {
            return root.a(strings[36]).asObject().a(strings[53]).asObject().a(strings[18]).getString()
        }

    fun getChildNames(parentKey: String): Set<String> {
        val nodes = root.a(strings[72]).asObject()
        val names = nodes.e().asSequence()
        return when (parentKey) {
            "" -> names.toSet()
            else -> names.filter(EmptyValueFilter(nodes, parentKey)).toSet()
        }
    }

    val timestamps: Map<String, Instant>
        get() {
            return getChildNames(strings[45]).associateWith { target ->
                try {
                    Instant.from(
                        dateTimeFormatter.parse(
                            root.a(strings[72]).asObject()
                                .a(target).asObject()
                                .a(strings[45])
                                .o()
                        )
                    )
                } catch (_: Throwable) {
                    Instant.MIN
                }
            }
        }

    fun getNodes(): ObjectNode {
        return root.a(strings[72]).asObject()
    }
    fun getNode(key: String): ObjectNode {
        return root.a(strings[72]).asObject().a(key).asObject().a(strings[43]).asObject()
    }
    fun indexOf(channel: String, version: String): Int {
        val u = root.a(strings[77]).asObject().a(strings[93]).asArray()
        for (i in 0 until u.b()) {
            u.a(i).asObject().let {
                if (it.a(strings[13]).getString() == channel && it.a(
                        strings[89]
                    ).getString() == version
                ) return i
            }
        }
        val l = root.a(strings[77]).asObject().a(strings[69]).asArray()
        for (i in 0 until l.b()) {
            l.a(i).asObject().let {
                if (it.a(strings[8]).getString() == channel && it.a(
                        strings[66]
                    ).getString() == version
                ) return i + u.b()
            }
        }
        return u.b() + l.b()
    }

    fun hasChecksum(version: String): Boolean {
        val digest = MessageDigest.getInstance(strings[101])
        digest.update(version.toByteArray())
        val checksum = getHexString(digest.digest())
        return root.a(strings[100]).asArray().any { it.o() == checksum }
    }

    override fun toString(): String {
        return root.toString()
    }

    val maxItems: Int
        get() {
            return root.a(strings[102]).getInt(2)
        }

    val isSkipUpdate: Boolean
        get() {
            return root.a(strings[3]).asObject().a(strings[90]).getBoolean(true)
        }
    val isRemoteEnabled: Boolean
        get() {
            return root.a(strings[83]).asObject().a(strings[78]).getBoolean(false)
        }

    // HTTP proxy of the downloads (FeedSettings, HeaderInjector); its password is kept in the keychain (AppContext.storedPath).
    val proxyEnabled: Boolean
        get() = proxyNode().a(proxyKeys[2]).getBoolean(false)
    val proxyHost: String
        get() = proxyNode().a(proxyKeys[3]).getString()
    val proxyPort: Int
        get() = proxyNode().a(proxyKeys[4]).getInt(0)
    val proxyLogin: String
        get() = proxyNode().a(proxyKeys[5]).getString()

    private fun proxyNode(): ObjectNode = root.a(proxyKeys[0]).asObject().a(proxyKeys[1]).asObject()

    fun removeKey(value: String) {
        putString(value)
    }

    val channelsNode: JsonNode? get() = root.a(strings[99])

    fun clearChannel() {
        root.f(strings[99])
    }

    fun setAutoStart(value: Boolean) {
        putBoolean(value, strings[1], strings[6])
    }

    // The flag isAutoUpdate reads (the app's own updates); DisableAction turns it off after a failed update
    fun setAutoUpdate(value: Boolean) = putBoolean(value, strings[82], strings[85])

    fun setTelemetryEnabled(value: Boolean) {
        putBoolean(value, strings[55], strings[67])
    }

    fun setBetaChannel(value: Boolean) {
        putBoolean(
            value, strings[50], strings[16]
        )
    }

    fun setDataDir(value: File) {
        putString(value.absolutePath, strings[40], strings[15])
    }

    fun removeFile(path: String) {
        putString(path)
    }

    fun deleteDirectory(path: String) {
        if (path != AppPaths.cacheDirPath) putString(path, strings[62])
        else root.f(strings[62])
    }

    fun setStamp(target: String, path: String, removeValue: Boolean) {
        if (removeValue) {
            if (path == strings[11]) {
                return putString(dateTimeFormatter.format(Instant.now()), strings[72], target, path)
            }

            return putBoolean(removeValue, strings[72], target, path)
        }

        root.a(strings[72]).asObject()
            .a(target).asObject()
            .f(path)
    }

    fun setSetting(removeValue: Boolean, keyPart: String) {
        if (removeValue) return putString(keyPart, strings[7], strings[17])
        root.a(strings[7]).asObject().f(strings[17])
    }

    fun setOption(path: String, name: String, value: String) {
        putNode(buildObject(OptionEntryBuilder(name, value)), strings[72], path, strings[43])
    }

    fun setStatusFlag(target: String) {
        root.a(strings[72]).asObject()
            .a(target).asObject()
            .f(strings[25])
    }
    fun setUpdateSource(source: String) {
        root.a(strings[77]).asObject()
            .f(source)
    }
    fun getSources(): JsonNode? {
        return root.a(strings[77])
    }
    fun addEntry(source: String, target: String, first: Boolean = false, key: String = strings[41]) {
        val updateSources = root.a(strings[77]).asObject()
        if (first || updateSources.b() > 0) {
            val item = buildObject(SourceEntryBuilder(source, target))
            if (!updateSources.c(key)) updateSources.a(key, jsonArrayOf(item))
            else updateSources.a(key).asArray().a(item)
        }

        root.a(strings[77], updateSources)
    }
    fun setChecksum(version: String) {
        val digest = MessageDigest.getInstance(strings[80])
        digest.update(version.toByteArray())

        getHexString(
            digest.digest()
        ).let {
            when (root.c(strings[57])) {
                true -> root.a(strings[57]).asArray().f(it)
                else -> root.a(strings[57], jsonArrayOf(it))
            }
        }
    }

    fun removeEntry(version: String, feature: String, collection: String) {
        root.a(strings[77]).asObject()
            .a(collection)
            .asArray()
            .removeAll(NameValueMatcher(version, feature))
    }

    fun insertEntry(
        source: String, target: String, index: Int, collection: String = strings[93]
    ) {
        val map = root.a(strings[77]).asObject()

        val list = map.a(collection).asArray()
        if (list.b() >= index) {
            list.a(index, buildObject(InsertedEntryBuilder(source, target)))
        } else {
            this.addEntry(source, target, false, collection)
        }
    }

    fun normalizeKeys() {
        val nodes = root.a(strings[72]).asObject()
            .w().asSequence()
            .filterNot(NonNullValueFilter)
            .filter(ExistingFileFilter)
            .map(EntryToPairMapper2)
            .toMap()

        root.a(strings[72], ObjectNode(JsonNodeFactory.instance,
            nodes.toMutableMap())
        )
    }
    fun removeEmpty() {
        val nodes = root.a(strings[72]).asObject()
            .w().asSequence()
            .map(PathEntryMapper)
            .toMap()

        root.a(strings[72], ObjectNode(JsonNodeFactory.instance,
            nodes.toMutableMap())
        )
    }

    fun getLogPath(): String? {
        val log = root.a(strings[9]).asObject().a(strings[94]).getString()
        return when {
            log.isNotEmpty() -> when {
                    log.startsWith("") -> AppPaths.userHomeDir.absolutePath + log.substring(1)
                    else -> log
            }

            else -> null
        }
    }

    val betaEnabled: Boolean
        get() {
            return root.a(strings[10]).asObject().a(strings[67]).getBoolean()
        }

    // Settings the usage statistics report (StatsReporter.inspectOption)
    val notificationsEnabled: Boolean
        get() = root.a(statsKeys[0]).asObject().a(statsKeys[1]).getBoolean(true)
    val notificationFocus: Boolean
        get() = root.a(statsKeys[0]).asObject().a(statsKeys[2]).getBoolean(false)
    val terminalEmulator: String
        get() = root.a(statsKeys[3]).asObject().a(statsKeys[4]).getString()
    val terminalShellCount: Int
        get() = root.a(statsKeys[3]).asObject().a(statsKeys[5]).getInt(1)
    val devMode: Boolean
        get() = root.a(statsKeys[6]).getBoolean(false)

    // The account userId reads; AuthManager's sign-in and sign-out actions set it
    fun setUserId(value: String) = putString(value, strings[36], strings[53], strings[18])

    // Turned on and off through the app's URLs (UriRouter)
    fun setDevMode(value: Boolean) = putBoolean(value, statsKeys[6])

    private fun putString(value: String, vararg key: String): Unit =
        putNode(TextNode.valueOf(value), *key)

    private fun putBoolean(value: Boolean, vararg key: String): Unit =
        putNode(BooleanNode.valueOf(value), *key)

    private fun putNode(value: JsonNode, vararg key: String) {
        val last = key.last()
        val parents = key.take(key.size - 1)
        var dict = root
        for (k in parents) {
            if (!dict.c(k)) dict.a(k, buildObject())
            dict = dict.a(k).asObject()
        }
        dict.a(last, value)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Notifier
        if (root != other.root) return false
        return true

    }

    override fun hashCode(): Int {
        return root.hashCode()
    }

    companion object {
        // Keys of the proxy settings (group, proxy, enabled, host, port, login): hidden strings.
        private val proxyKeys: Array<String> = placeholderStrings(6)

        // Keys of the settings the statistics report (notifications group, enabled, focus; terminal group, emulator,
        // shell count; developer mode): hidden strings.
        private val statsKeys: Array<String> = placeholderStrings(7)

        private val strings: Array<String>
        init {
            // Расшифровка таблицы строк: два сегмента с разными ключами
            val decoded = arrayOfNulls<String>(104)
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chars = '\u001a'.code
            var num = -1
            var key = 20
            var lastSegment = false

            if (encoded.isEmpty()) placeholderStrings(104).copyInto(decoded) else while (true) {
                num++
                decoded[count++] = decodeString(
                    key, encoded.substring(num, num + chars).toChars()
                )
                num += chars
                if (num < length) {
                    chars = encoded[num].code
                    continue
                }
                if (lastSegment) break
                encoded = ""
                length = encoded.length
                chars = '\u001c'.code
                num = -1
                key = 110
                lastSegment = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun CharSequence.toChars(): CharArray {
            return this.toString().toCharArray().also {
                if (it.size < 2) it[0] = (it[0].code xor 0x77).toChar()
            }
        }

        private fun decodeString(n: Int, c: CharArray): String {
            for (z in c.indices) {
                c[z] = (n xor when (z % 7) {
                    0 -> 105
                    1 -> 9
                    2 -> 89
                    3 -> 63
                    4 -> 19
                    5 -> 127
                    else -> 119
                } xor c[z].code).toChar()
            }

            return String(c).intern()
        }
    }
}
