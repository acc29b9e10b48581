package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.jetbrains.toolbox.keychain.KeychainStore
import java.io.File
import org.tinylog.kotlin.Logger

// Other callers name this settings store ConfigStore.
typealias ConfigStore = AppContext

class AppContext(
    val storageFile: File,
    private val installDirLocator: InstallDirLocator = InstallDirLocator(),
    private val keychainStore: KeychainStore = KeychainStore(),
) : ProviderSource {
    /**
     * Mutable holder of the live root. modify lets callers change it in place, which is why every
     * snapshot taken before a change is a deep copy.
     */
    private var state = Notifier()
    private var items: ArrayNode = arrayNodeOf()
    private val observers = ObservableValue<Pair<Notifier, Notifier>>()

    val changes: ReadOnlyObservable<Pair<Notifier, Notifier>> get() = observers.observable
    override val provider: Notifier get() = state
    val keychain: KeychainStore get() = keychainStore
    /**
     * Read from the keychain on each access, not cached.
     */
    val proxyPassword: String get() = keychainStore.loadPassword(strings[15])
    /**
     * Null unless beta is enabled. Then it is the log path, falling back to the detected install
     * dir.
     */
    val scriptsDir: String?
        get() = if (!state.betaEnabled) null else state.getLogPath() ?: installDirLocator.detectedPath
    val sourceNameObservable: ReadOnlyObservable<String> get() = sourceName.observable
    val sourceNameHolder: ObservableValue<String> get() = sourceName
    val selectedNameObservable: ReadOnlyObservable<String> get() = selectedName.observable
    val selectedNameHolder: ObservableValue<String> get() = selectedName
    val status: ReadOnlyObservable<Unit> get() = statusObservable.observable
    val statusHolder: ObservableValue<Unit> get() = statusObservable

    /**
     * Runs after state, items and observers above are initialized, which reset and loadDocument
     * need. Properties declared below this block are not yet set here. Any failure is logged and
     * leaves whatever state was reached.
     */
    init {
        try {
            if (!storageFile.exists()) {
                Logger.warn("$storageFile${strings[31]}")
                reset()
            } else if (storageFile.length() == 0L) {
                Logger.warn("$storageFile${strings[7]}")
                reset()
            }

            loadDocument()
        } catch (e: Throwable) {
            Logger.error(e, strings[25])
        }
    }

    /**
     * Created after the init block, so the store gets this context with its document already read.
     */
    val certificates = CertificateStore(this)
    private val sourceName = ObservableValue<String>()
    private val selectedName = ObservableValue<String>()
    private val statusObservable = ObservableValue<Unit>()

    private fun reset() {
        load(buildObject(FixedValueWriter))
    }

    /**
     * The deep copy is taken before modifier runs because modifier mutates state in place. Without
     * it, updateState would have no unchanged copy to compare against.
     */
    fun modify(modifier: Function1<in Notifier, Unit>) {
        val current = provider.root.deepCopy()
        val snapshot = Notifier(current)

        modifier(state)

        updateState(snapshot)
    }

    /**
     * Works on a deep copy for export, so the live state is not changed.
     */
    fun toDocument(): ObjectNode {
        val root = state.root.deepCopy()

        // When a keychain password exists, the password field inside the nested tunnel object of
        // the copy is blanked, so the export does not carry it.
        if (proxyPassword.isNotEmpty()) {
            val feed = root
                .get(strings[27])
                .asObject()
            val tunnel = feed
                .get(strings[32])
                .asObject()
            tunnel.put(strings[30], "")
            feed.set<JsonNode>(strings[32], tunnel)
            root.set<JsonNode>(strings[27], feed)
        }

        val config = root.get(strings[43]).asObject()
        val firstLabel = config.get(strings[21]).getString()

        // If the first-label field is null or empty and entries were set, it takes the name field
        // of the first entry.
        if (firstLabel.isNullOrEmpty() && items.size() > 0) {
            config.put(strings[21], items.first().asObject().get(strings[29]).getString())
        }

        config.set<JsonNode>(strings[8], items)
        root.set<JsonNode>(strings[43], config)

        val detectedPath = installDirLocator.detectedPath
        // Adds an object holding two fixed true flags, the relative cache path and the detected
        // install path, which is blank when none was detected.
        root.set<JsonNode>(
            strings[17], objectOf(
                strings[36] to true,
                strings[1] to true,
                strings[24] to relativePath(),
                strings[37] to (detectedPath ?: ""),
            )
        )

        return root
    }

    private fun relativePath(): String {
        // On Linux the home directory is stripped. For example, cache /home/u/.cache/app with home
        // /home/u gives /.cache/app. Elsewhere the full path is kept.
        return if (AppConstants.instance.linux) {
            AppPaths.cacheDirPath.replace(AppPaths.userHomeDir.absolutePath, "")
        } else AppPaths.cacheDirPath
    }

    /**
     * Replaces the whole root, then saves and notifies only if it differs from the copy taken
     * before.
     */
    fun load(data: ObjectNode) {
        val current = provider.root.deepCopy()
        state.root = data
        updateState(Notifier(current))
    }

    /**
     * Edits root in place and returns true when anything changed, so loadDocument knows to save.
     */
    fun migrate(root: ObjectNode): Boolean {
        var touched = false

        if (hasKey(root, strings[14])) {
            root.remove(strings[34])
            touched = true
        }

        // Only when that key is absent does it build a replacement object. Its flag is true if an
        // install dir was detected or the older snapshot value exists. It then drops an older key.
        if (root.get(strings[39]) == null) {
            val snapshot = root.get(strings[28])
            val override = installDirLocator.detectedPath != null || snapshot != null

            root.set<JsonNode>(
                strings[23],
                buildObject(
                    FlaggedValueConfigurer(
                        override,
                        snapshot,
                    )
                )
            )

            root.remove(strings[41])
            touched = true
        }

        return touched
    }

    private fun loadDocument(): ObjectNode {
        // A read failure is logged at info level and falls back to an empty object, so startup
        // goes on with defaults.
        val root = runCatching {
            JsonFileStore.read(storageFile)
        }.onFailure {
            Logger.info(it, "${strings[4]}${it.message}")
        }.getOrElse {
            buildObject()
        }

        val before = provider
        state.root = root

        // A migrated document is saved at once, so the next start reads the new layout.
        if (migrate(root)) {
            state.root = root
            save()
        }

        if (provider != before) {
            observers.dispatch(before to provider)
        }

        return root
    }

    /**
     * Works on a deep copy, then adopts that copy as the live root, so fields stripped here are
     * also gone from memory.
     */
    private fun save() {
        val output = provider.root.deepCopy()
        val feed = output
            .get(strings[27])
            .asObject()

        val tunnel = feed.get(strings[32]).asObject()

        // The password is handled only when the tunnel has that flag key. It goes to the keychain
        // only if it differs from the stored one, and a non-null value is always removed from the
        // output.
        if (hasKey(tunnel, strings[22])) {
            val passNode = tunnel.get(strings[30])
            if (!passNode.isNull) {
                val password = passNode.getStringOrDefault("")

                if (password != keychainStore.loadPassword(strings[15])) {
                    Logger.debug(strings[3])
                    keychainStore.storePassword(strings[15], password)
                }

                tunnel.remove(strings[30])
            }

            feed.set<JsonNode>(strings[32], tunnel)
            output.set<JsonNode>(strings[27], feed)
        }

        output.remove(strings[20])

        // When both keys are present, the config object is replaced by an empty one.
        if (hasKey(output, strings[6]) && output
                .get(strings[43])
                .asObject()
                .get(strings[13]) != null
        ) {
            output.set<JsonNode>(strings[43], objectOf())
        }

        state.root = output
        JsonFileStore.writePretty(storageFile, output)
    }

    /**
     * newState is the older snapshot, so the dispatched pair is (old, current). Nothing is saved
     * or dispatched when they are equal.
     */
    private fun updateState(newState: Notifier) {
        if (state != newState) {
            save()
            observers.dispatch(newState to state)
        }
    }

    /**
     * Replaces items with one object per value of entries. When the auth object is empty or has
     * the given key, only a single field of info is kept; otherwise the whole info object is used.
     */
    fun setEntries(entries: ObjectNode) {
        items = arrayNodeOf(entries.map { item ->
            val entry = item.asObject()
            val info = entry.get(strings[5]).asObject()
            val auth = entry.get(strings[40]).asObject()

            if (auth.isNullOrEmpty() || hasKey(auth, strings[42])) {
                objectOf(strings[45] to info.get(strings[45]))
            } else info
        })
    }

    companion object {
        /**
         * Built once when the companion is first used. The class reads its entries by fixed index.
         */
        private val strings: Array<String> = decodeStrings()

        // Builds the string table from two packed blocks; each entry after the first of a block is prefixed by its length.
        private fun decodeStrings(): Array<String> {
            val decoded = arrayOfNulls<String>(46)
            var count = 0
            var packed = ""
            var packedLength = packed.length
            var chunkLength = 4
            var offset = -1
            var key = 23
            var lastBlock = false
            if (packed.isEmpty()) return placeholderStrings(46)
            // When the first block ends, the loop switches to the second block with its own key
            // and starting length, and it stops at the end of that block.
            while (true) {
                offset++
                decoded[count++] = xorChars(key, unmask(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < packedLength) {
                    chunkLength = packed[offset].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                packed = ""
                packedLength = packed.length
                chunkLength = 5
                offset = -1
                key = 108
                lastBlock = true
            }
            @Suppress("UNCHECKED_CAST")
            return decoded as Array<String>
        }

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only one-char entries get this extra xor. Longer ones pass through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 5).toChar()
            }
            return chars
        }

        private fun xorChars(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val pattern = when (index % 7) {
                    0 -> 125
                    1 -> 72
                    2 -> 103
                    3 -> 14
                    4 -> 82
                    5 -> 111
                    else -> 5
                }
                // Each char is xored with the key combined with a pattern that repeats every seven
                // positions. The result is interned, so equal entries share one instance.
                chars[index] = (chars[index].code xor (key xor pattern)).toChar()
            }
            return String(chars).intern()
        }
    }
}
