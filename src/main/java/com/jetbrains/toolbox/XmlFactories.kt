package com.jetbrains.toolbox

import java.io.File
import java.util.concurrent.atomic.AtomicReference
import java.util.concurrent.locks.ReentrantLock
import javax.xml.parsers.DocumentBuilderFactory
import org.tinylog.kotlin.Logger

class XmlFactories(private var buildCache: BuildCache) : EventSource() {

    companion object {

        private val strings: Array<String>

        // Decodes the string table from two packed blocks with different keys.
        init {
            val decoded = Array(20) { "" }
            var count = 0
            var packed = ""
            var packedLength = "".length
            var chunkLength = '\u0011'.code
            var position = -1
            var key = 60
            var lastBlock = false
            if (packed.isEmpty()) placeholderStrings(20).copyInto(decoded) else while (true) {
                position++
                decoded[count++] = decryptString(key, prepareKey(packed.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < packedLength) {
                    chunkLength = packed[position].code
                    continue
                }
                if (lastBlock) {
                    break
                }
                packed = ""
                packedLength = "".length
                chunkLength = '\u0005'.code
                position = -1
                key = 36
                lastBlock = true
            }
            strings = decoded
        }

        @JvmField
        val scanner = ToolboxEntryScanner()

        val documentBuilderFactory: DocumentBuilderFactory? = try {
            DocumentBuilderFactory.newInstance().apply {
                setFeature("http://xml.org/sax/features/external-general-entities", false)
                setFeature("http://xml.org/sax/features/external-parameter-entities", false)
                setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false)
                isXIncludeAware = false
                isExpandEntityReferences = false
            }
        } catch (e: Throwable) {
            Logger.error(e, strings[1])
            null
        }

        private fun prepareKey(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) {
                c[0] = c[0].code.xor(0x7D).toChar()
            }
            return c
        }

        private fun decryptString(key: Int, cs: CharArray): String {
            for(index in cs.indices){
                cs[index] = cs[index].code.xor( key.xor(when (index % 7) {
                    0 -> 57
                    1 -> 91
                    2 -> 4
                    3 -> 76
                    4 -> 28
                    5 -> 63
                    else -> 125
                })).toChar()
            }
            val s = String(cs)
            return (s as java.lang.String).intern()
        }
    }

    private val localEntries: AtomicReference<List<ToolItem>> = AtomicReference(emptyList())
    private val remoteEntries: AtomicReference<List<ToolEntry>> = AtomicReference(emptyList())
    private val localPaths: MutableMap<String, MutableSet<String>> = LinkedHashMap()
    private val remotePaths: MutableMap<String, MutableSet<String>> = LinkedHashMap()
    internal val lock: ReentrantLock = ReentrantLock()

    override fun clear() {
        dispatchUpdate(ChangeEvent.FORCED_UPDATE, "")
    }

    override fun dispatch(m: EntrySnapshot) {
        var reason = ChangeEvent.NO_REASON
        m.getLocalEntries()
            .also {
                if (it != localEntries.get()) {
                    localEntries.set(it)
                    reason = ChangeEvent.LOCAL_ENTRIES_CHANGED
                }
            }
        m.getRemoteEntries()
            .also {
                if (it != remoteEntries.get()) {
                    remoteEntries.set(it)
                    reason = if (reason == ChangeEvent.LOCAL_ENTRIES_CHANGED) ChangeEvent.LOCAL_AND_REMOTE_ENTRIES_CHANGED else ChangeEvent.REMOTE_ENTRIES_CHANGED
                }
            }

        if (reason != ChangeEvent.NO_REASON) {
            dispatchUpdate(reason, "")
        }
    }

    internal fun loadEntriesFor(onlyPath: String): List<ConnectionSettings> {
        val holders = ArrayList<AppInfo>()
        val configSources = HashMap<FeedItem2, String>()
        val locations = LinkedHashMap<String, String>()
        localEntries.get().forEach {
            holders.add(it.getSelected())
            it.getTitle().also {title ->
                if (title.isNotEmpty()) {
                    locations[it.getSelected().location] = title
                }
            }
            val configPath = getString(asObject(it.getExtras().get(strings[0])).get(strings[17]))
            if (configPath.isNotEmpty()) {
                configSources[it.getSelectedItem()] = configPath
            }
        }
        val remote = remoteEntries.get()
        val items = collectItems(holders, remote)
        Logger.info(strings[12])
        return try {
            resolveEntries(onlyPath, holders, configSources, locations) + resolveEntries(onlyPath, items, configSources, emptyMap())
        } catch (e: Throwable) {
            Logger.error(e, strings[11])
            emptyList()
        }
    }

    private fun collectItems(holders: List<AppInfo>, entries: List<ToolEntry>): List<FeedItem2> {
        val set = LinkedHashSet<String>()
        holders.forEach {
            it.name.also { name ->
                if (!set.contains(name)) set.add(name)
            }
        }
        val result = ArrayList<FeedItem2>()
        entries.forEach { entry ->
            entry.getLatest().name.also { name ->
                if (!set.contains(name)) {
                    result.add(entry.getLatest()).also {
                        set.add(name)
                    }
                }
                localPaths.computeIfAbsent(name) { LinkedHashSet() }.addAll(
                    entry.getItems().map { it.download?.getDataDir()?.absolutePath }
                        .filterNotNull()
                )
                remotePaths.computeIfAbsent(name) { LinkedHashSet() }.addAll(
                    entry.getItems().map { it.download?.getChildren()?.flatMap(scanner::configPaths) ?: emptyList() }
                        .flatten()
                )
            }
        }
        return result
    }

    private fun dispatchUpdate(reason: ChangeEvent, onlyPath: String) {
        LicenseRefresher.launch(
            ListRefreshTask(
                this,
                onlyPath,
                reason
            )
        )
    }

    fun <T> resolveEntries(onlyPath: String, list: List<T>, configSources: Map<FeedItem2, String>, locations: Map<String, String>): List<ConnectionSettings> {
        val results = ArrayList<ConnectionSettings>()
        val set = LinkedHashSet<String>()
        list.forEach f@{ entry ->
            try {
                val item: FeedItem2 = if (entry is FeedItem2) {
                    entry
                } else if (entry is AppInfo) {
                    entry.rawState
                } else {
                    throwAllWithMessage(strings[15])
                }
                item.download?.also  g@{
                    it.getChildren().forEach k@{ child ->
                        localPaths[item.name].also { dirs ->
                            val paths = remotePaths[item.name]?.toMutableList()
                                ?: ArrayList()
                            dirs?.map {
                                childFile(
                                    childFile(
                                        File(it),
                                        strings[6]
                                    ),
                                    child.getDescription()
                                )
                            }
                                ?.filter(File::exists)?.map(File::getAbsolutePath)
                                ?.also {
                                    paths.addAll(it)
                                }
                            if (configSources.containsKey(item)) {
                                paths.add(scanner.configPath(child, configSources[item]))
                            }
                            val location =
                                if (entry is AppInfo) locations[entry.location] ?: "" else ""
                            paths.forEach m@{ path ->
                                try {
                                    val file = File(path)
                                    if (!file.exists()) return@m
                                    if (onlyPath.isEmpty() || onlyPath == path) {
                                        var cached: Boolean = false
                                        if (buildCache.contains(path)
                                            && buildCache.getTimestampMillis(path) >= file.lastModified()
                                        ) {
                                            cached = true
                                        } else {
                                            buildCache.put(
                                                path,
                                                ProjectSnapshot(
                                                    scanner.readSettings(
                                                        child,
                                                        file
                                                    ), file.lastModified()
                                                )
                                            )
                                        }
                                        val builds = buildCache.getBuilds(path)
                                        builds.forEach {
                                            it.addPage(if (entry is AppInfo) UpdateItem(entry, location) else if (entry is FeedItem2) UpdateItem(
                                                entry,
                                                ""
                                            ) else throwAllWithMessage(strings[2]))
                                        }
                                        Logger.debug("${strings[3]}${builds.size}${strings[7]}${if (cached) strings[5] else ""}$path")
                                        results.addAll(builds)
                                        set.add(path)
                                    }
                                } catch (e: Throwable) {
                                    Logger.warn(e, strings[19] + path)
                                }
                            }
                        }
                    }
                }
            } catch (e: Throwable) {
                Logger.warn(e, strings[10] + entry)
            }
        }
        return results
    }
}
