/*
 * Holds a settings tree as a Jackson ObjectNode in root and exposes it through typed getters and
 * setters. Getters walk from root through nested objects by keys taken from the companion's string
 * tables, and most of them supply a default when a value is absent. Values are written through
 * putNode, which creates missing parent objects before setting the leaf. Per-target entries live
 * in one child object and source lists in another, and several methods rebuild, insert into or
 * prune those two. The tree is read and changed in place, so getters see setters' changes at once,
 * and equality and hashing follow root.
 */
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

/**
 * Shared mutable state of every member; it changes only by in-place edits or by assignment from
 * outside, and all reads happen live against its current contents.
 */
class Notifier(var root: ObjectNode = buildObject(), ) {
    /**
     * Reads a value four objects deep and the skip flag from isSkipUpdate, logs both, and packs
     * them into UpdateSettings with the skip flag first and the poll value second; 10000 is the
     * value handed to getInt for this path.
     */
    fun getSnapshot(): UpdateSettings {
        val pollSeconds = root.get(strings[3]).asObject()
            .get(strings[52]).asObject()
            .get(strings[20]).asObject()
            .get(strings[19]).getInt(10000)
        val skipUpdate = isSkipUpdate
        Logger.info(
            "${strings[84]}$pollSeconds${strings[98]}$skipUpdate"
        )
        return UpdateSettings(skipUpdate, pollSeconds)
    }
    val channel: String
        get() = (root.get(strings[99]).asObject().get(strings[65])?.textValue() ?: "")
    val isAutoUpdate: Boolean
        get() = root.get(strings[82]).asObject().get(strings[85])?.booleanValue() ?: false
    val language: String
        get() = root.get(strings[70]).asObject().get(strings[103]).asObject().get(strings[42])?.textValue() ?: ""
    val downloadUrl: String
        get() = root.get(strings[70]).asObject().get(strings[39])?.textValue() ?: ""
    /**
     * Accepts the value either as a JSON integer or as numeric text: 3 and "3" both give 3, while
     * "x", a boolean node or a missing key all end in null and so in 0.
     */
    val retryCount: Int
        get() = root.get(strings[70]).asObject().get(strings[32])?.let {
            if (it.isInt) it.asInt() else it.textValue()?.toIntOrNull()
        } ?: 0
    val isAnalyticsEnabled: Boolean
        get() {
            return root.get(strings[46]).getBoolean(true)
        }
    val locale: String
        get() = root.get(strings[29]).asObject().get(strings[26])?.textValue() ?: ""
    val isAutoStart: Boolean
        get() {
            val node = root.get(strings[40]).asObject().get(strings[22])
            // Only an absent key defers to AppConstants.defaultAutoStart(); a present node,
            // whatever its content, is read through getBoolean.
            return if (node != null) node.getBoolean() else AppConstants.defaultAutoStart()
        }
    val dataDir: String
        get() {
            // textValue() is null both for a missing key and for any non-text node, so both cases
            // fall back to the table entry strings[63].
            return (root.get(strings[40]).asObject().get(strings[15])?.textValue() ?: strings[63])
        }
    val isLoggedIn: Boolean
        get() {
            return root.get(strings[96]).asObject().get(strings[23]).getBoolean(false)
        }
    val cacheDir: String
        get() {
            val userDir = root.get(strings[62])?.getString()
            // A null or empty stored value means the default cache path; setCacheDir keeps this in
            // step by removing the key when it is given that default.
            return if (userDir.isNullOrEmpty()) AppPaths.cacheDirPath
            else (if (userDir.startsWith("")) AppPaths.userHomeDir.absolutePath + userDir.substring(1) else userDir)
        }
    val token: String
        get() {
            return root.get(strings[49]).asObject().get(strings[21]).asObject().get(strings[35]).getString()
        }

    // The keystore path that `token` reads (CertificateStore's FileWriterAction sets it).
    fun setToken(path: String) {
        putString(path, strings[49], strings[21], strings[35])
    }
    val userId: String
        get() {
            return root.get(strings[36]).asObject().get(strings[53]).asObject().get(strings[18]).getString()
        }

    /**
     * An empty parentKey returns every field name of the entries object; any other key keeps only
     * the names accepted by an EmptyValueFilter built over that same object. The result is a set,
     * so each name appears once.
     */
    fun getChildNames(parentKey: String): Set<String> {
        val nodes = root.get(strings[72]).asObject()
        val names = nodes.fieldNames().asSequence()
        return when (parentKey) {
            "" -> names.toSet()
            else -> names.filter(EmptyValueFilter(nodes, parentKey)).toSet()
        }
    }

    val timestamps: Map<String, Instant>
        get() {
            // Builds one Instant per name that getChildNames returns for strings[45], parsing that
            // child's text with dateTimeFormatter.
            return getChildNames(strings[45]).associateWith { target ->
                try {
                    Instant.from(
                        dateTimeFormatter.parse(
                            root.get(strings[72]).asObject()
                                .get(target).asObject()
                                .get(strings[45])
                                .textValue()
                        )
                    )
                } catch (_: Throwable) {
                    // Any failure, including a missing or non-text node or a malformed date, is
                    // caught and mapped to Instant.MIN, so one bad entry cannot break the whole
                    // map.
                    Instant.MIN
                }
            }
        }

    fun getNodes(): ObjectNode {
        return root.get(strings[72]).asObject()
    }
    /**
     * Returns the option object that setOption replaces wholesale for the same key.
     */
    fun getNode(key: String): ObjectNode {
        return root.get(strings[72]).asObject().get(key).asObject().get(strings[43]).asObject()
    }
    /**
     * Computes one index across two arrays: the primary list is matched on one pair of fields, the
     * secondary list on another, and a secondary hit is offset by the primary size. With three
     * primary items and a match at secondary position 1 the result is 4; with no match in lists of
     * 3 and 2 it is 5, one past the last.
     */
    fun indexOf(channel: String, version: String): Int {
        val primaryList = root.get(strings[77]).asObject().get(strings[93]).asArray()
        for (i in 0 until primaryList.size()) {
            primaryList.get(i).asObject().let {
                if (it.get(strings[13]).getString() == channel && it.get(
                        strings[89]
                    ).getString() == version
                ) return i
            }
        }
        val secondaryList = root.get(strings[77]).asObject().get(strings[69]).asArray()
        for (i in 0 until secondaryList.size()) {
            secondaryList.get(i).asObject().let {
                if (it.get(strings[8]).getString() == channel && it.get(
                        strings[66]
                    ).getString() == version
                ) return i + primaryList.size()
            }
        }
        return primaryList.size() + secondaryList.size()
    }

    /**
     * Hashes the UTF-8 bytes of version with the algorithm named in the table, turns the digest
     * into hex with getHexString and checks it against the text elements of the stored array;
     * non-text elements have a null textValue and never match.
     */
    fun hasChecksum(version: String): Boolean {
        val digest = MessageDigest.getInstance(strings[101])
        digest.update(version.toByteArray())
        val checksum = getHexString(digest.digest())
        return root.get(strings[100]).asArray().any { it.textValue() == checksum }
    }

    override fun toString(): String {
        return root.toString()
    }

    val maxItems: Int
        get() {
            return root.get(strings[102]).getInt(2)
        }

    val isSkipUpdate: Boolean
        get() {
            return root.get(strings[3]).asObject().get(strings[90]).getBoolean(true)
        }
    val isRemoteEnabled: Boolean
        get() {
            return root.get(strings[83]).asObject().get(strings[78]).getBoolean(false)
        }

    // HTTP proxy of the downloads (FeedSettings, HeaderInjector); its password is kept in the keychain (AppContext.proxyPassword).
    val proxyEnabled: Boolean
        get() = proxyNode().get(proxyKeys[2]).getBoolean(false)
    val proxyHost: String
        get() = proxyNode().get(proxyKeys[3]).getString()
    val proxyPort: Int
        get() = proxyNode().get(proxyKeys[4]).getInt(0)
    val proxyLogin: String
        get() = proxyNode().get(proxyKeys[5]).getString()

    /**
     * Shared by the four proxy getters, so the group and proxy keys, proxyKeys[0] and
     * proxyKeys[1], are resolved in one place.
     */
    private fun proxyNode(): ObjectNode = root.get(proxyKeys[0]).asObject().get(proxyKeys[1]).asObject()

    fun removeKey(value: String) {
        putString(value)
    }

    val channelsNode: JsonNode? get() = root.get(strings[99])

    fun clearChannel() {
        root.remove(strings[99])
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

    fun setCacheDir(path: String) {
        // Storing the default path would be redundant, so the key is dropped instead and cacheDir
        // reports the default anyway.
        if (path != AppPaths.cacheDirPath) putString(path, strings[62])
        else root.remove(strings[62])
    }

    /**
     * A true value writes the current time formatted with dateTimeFormatter when the key is
     * strings[11], and a plain true for any other key; putNode creates the parent objects as
     * needed.
     */
    fun setStamp(target: String, path: String, value: Boolean) {
        if (value) {
            if (path == strings[11]) {
                return putString(dateTimeFormatter.format(Instant.now()), strings[72], target, path)
            }

            return putBoolean(value, strings[72], target, path)
        }

        // A false value removes the key from the target's object instead of storing false, so
        // absence is the off state.
        root.get(strings[72]).asObject()
            .get(target).asObject()
            .remove(path)
    }

    /**
     * On true the keyPart text itself is stored; on false the key is removed rather than set to an
     * empty string.
     */
    fun setSetting(value: Boolean, keyPart: String) {
        if (value) return putString(keyPart, strings[7], strings[17])
        root.get(strings[7]).asObject().remove(strings[17])
    }

    fun setOption(path: String, name: String, value: String) {
        // Each call builds a fresh object with OptionEntryBuilder and overwrites any earlier
        // option object at that path, so only the last name and value survive.
        putNode(buildObject(OptionEntryBuilder(name, value)), strings[72], path, strings[43])
    }

    fun clearStatusFlag(target: String) {
        root.get(strings[72]).asObject()
            .get(target).asObject()
            .remove(strings[25])
    }
    fun removeUpdateSource(source: String) {
        root.get(strings[77]).asObject()
            .remove(source)
    }
    fun getSources(): JsonNode? {
        return root.get(strings[77])
    }
    /**
     * Appends an item made by SourceEntryBuilder to the array under key, creating the array with
     * that one item when the key is absent.
     */
    fun addEntry(source: String, target: String, first: Boolean = false, key: String = strings[41]) {
        val updateSources = root.get(strings[77]).asObject()
        // Unless first is true, nothing is added while the sources object is still empty: with
        // zero fields and first false, the call only stores the same object again.
        if (first || updateSources.size() > 0) {
            val item = buildObject(SourceEntryBuilder(source, target))
            if (!updateSources.has(key)) updateSources.set<JsonNode>(key, jsonArrayOf(item))
            else updateSources.get(key).asArray().add(item)
        }

        root.set<JsonNode>(strings[77], updateSources)
    }
    /**
     * Appends the hex digest of version's UTF-8 bytes to the stored array, creating the array on
     * first use; adding the same version twice stores it twice.
     */
    fun setChecksum(version: String) {
        val digest = MessageDigest.getInstance(strings[80])
        digest.update(version.toByteArray())

        getHexString(
            digest.digest()
        ).let {
            when (root.has(strings[57])) {
                true -> root.get(strings[57]).asArray().add(it)
                else -> root.set<JsonNode>(strings[57], jsonArrayOf(it))
            }
        }
    }

    /**
     * Removes from the named collection every element that NameValueMatcher(version, feature)
     * accepts.
     */
    fun removeEntry(version: String, feature: String, collection: String) {
        root.get(strings[77]).asObject()
            .get(collection)
            .asArray()
            .removeAll(NameValueMatcher(version, feature))
    }

    fun insertEntry(
        source: String, target: String, index: Int, collection: String = strings[93]
    ) {
        val map = root.get(strings[77]).asObject()

        val list = map.get(collection).asArray()
        // Any index up to the list size inserts at that position, so an index equal to the size
        // appends; for a list of 2, index 2 appends and index 5 falls through.
        if (list.size() >= index) {
            list.insert(index, buildObject(InsertedEntryBuilder(source, target)))
        } else {
            // Past the end, the item is appended through addEntry with first false, and is built
            // there by SourceEntryBuilder rather than InsertedEntryBuilder.
            this.addEntry(source, target, false, collection)
        }
    }

    /**
     * Keeps only the entries that NonNullValueFilter rejects and ExistingFileFilter accepts, maps
     * each through EntryToPairMapper2 and replaces the entries object with the result.
     */
    fun normalizeKeys() {
        val nodes = root.get(strings[72]).asObject()
            .fields().asSequence()
            .filterNot(NonNullValueFilter)
            .filter(ExistingFileFilter)
            .map(EntryToPairMapper2)
            .toMap()

        // toMap can return a read-only map for zero or one pair, and ObjectNode keeps the map it
        // is given, so the mutable copy is what lets later set and remove calls work; it is a
        // LinkedHashMap, so field order is kept.
        root.set<JsonNode>(strings[72], ObjectNode(JsonNodeFactory.instance,
            nodes.toMutableMap())
        )
    }
    /**
     * Rebuilds the entries object by passing every field through PathEntryMapper without
     * filtering; if two fields map to the same key, the later one wins in toMap.
     */
    fun removeEmpty() {
        val nodes = root.get(strings[72]).asObject()
            .fields().asSequence()
            .map(PathEntryMapper)
            .toMap()

        root.set<JsonNode>(strings[72], ObjectNode(JsonNodeFactory.instance,
            nodes.toMutableMap())
        )
    }

    /**
     * An empty stored path yields null rather than an empty string, so callers can tell that no
     * log path is set.
     */
    fun getLogPath(): String? {
        val log = root.get(strings[9]).asObject().get(strings[94]).getString()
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
            return root.get(strings[10]).asObject().get(strings[67]).getBoolean()
        }

    // Settings the usage statistics report (StatsReporter.inspectOption)
    val notificationsEnabled: Boolean
        get() = root.get(statsKeys[0]).asObject().get(statsKeys[1]).getBoolean(true)
    val notificationFocus: Boolean
        get() = root.get(statsKeys[0]).asObject().get(statsKeys[2]).getBoolean(false)
    val terminalEmulator: String
        get() = root.get(statsKeys[3]).asObject().get(statsKeys[4]).getString()
    val terminalShellCount: Int
        get() = root.get(statsKeys[3]).asObject().get(statsKeys[5]).getInt(1)
    val devMode: Boolean
        get() = root.get(statsKeys[6]).getBoolean(false)

    // The account userId reads; AuthManager's sign-in and sign-out actions set it
    fun setUserId(value: String) = putString(value, strings[36], strings[53], strings[18])

    // Turned on and off through the app's URLs (UriRouter)
    fun setDevMode(value: Boolean) = putBoolean(value, statsKeys[6])

    private fun putString(value: String, vararg key: String): Unit =
        putNode(TextNode.valueOf(value), *key)

    private fun putBoolean(value: Boolean, vararg key: String): Unit =
        putNode(BooleanNode.valueOf(value), *key)

    /**
     * Walks the key path from root, creating an empty object for each missing parent, and sets the
     * last key to value while keeping existing siblings at every level. For keys a, b, c it
     * ensures root.a and root.a.b exist, then sets c. At least one key is needed, since key.last()
     * throws NoSuchElementException on an empty array.
     */
    private fun putNode(value: JsonNode, vararg key: String) {
        val last = key.last()
        val parents = key.take(key.size - 1)
        var node = root
        for (part in parents) {
            if (!node.has(part)) node.set<JsonNode>(part, buildObject())
            node = node.get(part).asObject()
        }
        node.set<JsonNode>(last, value)
    }

    /**
     * Compares exact classes, so a subclass instance is never equal, and then compares the trees
     * by Jackson's structural equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as Notifier
        if (root != other.root) return false
        return true

    }

    /**
     * Matches equals by hashing root; since root is mutable, an instance changed while in a
     * hash-based collection can no longer be found there.
     */
    override fun hashCode(): Int {
        return root.hashCode()
    }

    companion object {
        // Keys of the proxy settings (group, proxy, enabled, host, port, login): hidden strings.
        private val proxyKeys: Array<String> = placeholderStrings(6)

        // Keys of the settings the statistics report (notifications group, enabled, focus; terminal group, emulator,
        // shell count; developer mode): hidden strings.
        private val statsKeys: Array<String> = placeholderStrings(7)

        /**
         * Filled once in init when the companion is first used; every settings key read through
         * strings is an index into this table, 0 through 103.
         */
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

            // The loop reads length-prefixed records: each record's length is the code of the
            // character before it, except the first record of a segment, whose length is set up
            // front. After the first segment runs out, the same walk repeats once over a second
            // segment with another key.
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
                // lastSegment stops the loop after the second segment, so there are exactly two
                // passes.
                if (lastSegment) break
                encoded = ""
                length = encoded.length
                chars = '\u001c'.code
                num = -1
                key = 110
                lastSegment = true
            }
            // Casts away nullability, which holds only if all 104 slots have been written.
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * A one-character record is XORed with 0x77 before the general decoding; longer records
         * pass through unchanged.
         */
        private fun CharSequence.toChars(): CharArray {
            return this.toString().toCharArray().also {
                if (it.size < 2) it[0] = (it[0].code xor 0x77).toChar()
            }
        }

        /**
         * XORs each character in place with n and with one of seven constants chosen by its
         * position modulo 7, then returns the interned string so equal keys share one instance.
         */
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
