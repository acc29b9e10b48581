/*
 * Turns installed and pending apps, feed items, patches, builds and plugin data into one
 * EntrySnapshot of sorted tool items, tool entries and tool keys. build runs fixed stages over
 * shared mutable lists. Tools are created from apps and given stored config and history state.
 * They are then enriched by plugins, matched against feed offers, diffed against patches, given
 * visible dependencies and sorted. The lock and the initialized set persist across build calls, so
 * per-source status setup happens once per builder instance.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import org.tinylog.kotlin.Logger
import java.time.Instant
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class ModelBuilder(
    private val settings: ConfigStore, private val store: StoreBase, private val history: HistoryStore, private val config: AuthManager
) {
    private val lock = ReentrantLock()
    /**
     * Holds the sources whose statuses have already been filled. It is guarded by lock and never
     * cleared, so it grows with each new source.
     */
    private val initialized = HashSet<ChannelDirectory>()
    fun build(
        items: List<FeedItem2>, patches: List<PatchItem>, installed: List<AppInfo>,
        pending: List<AppInfo>, allPending: List<AppInfo>, builds: List<Build>, plugins: List<Persistable>
    ): EntrySnapshot {
        val toolItems = ArrayList<ToolItem>()
        val toolEntries = ArrayList<ToolEntry>()
        val toolKeys = ArrayList<ToolKey>()

        // Installed apps go first, so pending apps can attach as candidates to tools that were
        // created from installed ones.
        addTargets(toolItems, settings, installed)
        addTargets(toolItems, settings, pending)
        installTargets(toolItems)
        loadPlugins(plugins, toolItems)
        selectArtifacts(items, toolItems, toolEntries)
        linkRepositories(installed, patches, toolItems, toolEntries)
        attachDependencies(allPending, toolItems)
        wrapModules(builds, toolKeys)
        finishTargets(toolItems)
        finishCandidates(toolEntries)
        finishWrappers(toolKeys)
        return EntrySnapshot(toolItems, toolEntries, toolKeys)
    }

    private fun wrapModules(
        builds: List<Build>, toolKeys: MutableList<ToolKey>
    ) {
        for (build in builds) {
            toolKeys.add(ToolKey(build))
        }
    }

    private fun attachDependencies(
        allPending: List<AppInfo>, toolItems: MutableList<ToolItem>
    ) {
        for (tool in toolItems) {
            val artifacts = ArtifactCollector.instance.collectArtifacts(allPending, tool)
            val list = ArrayList<AppInfo>()
            list.addAll(artifacts)
            // Falls back to the selected app, so every tool ends up with at least one visible
            // entry.
            if (list.isEmpty()) {
                list.add(tool.getSelected())
            }
            tool.setVisible(list)
        }
    }

    private fun linkRepositories(
        list: List<AppInfo>, patches: List<PatchItem>, toolItems: MutableList<ToolItem>, toolEntries: MutableList<ToolEntry>
    ) {
        for (tool in toolItems) {
            // A new registry is built for each tool, always from the same installed list and
            // patches.
            val registry = PatchRegistry(list, patches)
            tool.computeDiff(registry)
        }
    }

    private fun selectArtifacts(
        items: List<FeedItem2>, toolItems: MutableList<ToolItem>, toolEntries: MutableList<ToolEntry>
    ) {
        val sorted = items.sortedWith<FeedItem2>(FeedItem2.buildDateComparator)
        val seen = LinkedHashSet<Any>()
        for (item in sorted) {
            val release = item.releaseTime
            // Items whose release time is already before now are skipped; items with no release
            // time, or one still ahead, are kept.
            if (release != null && release.compareTo(Instant.now()) < 0) continue
            // Duplicates are dropped by name, version code and semantic version code. Because the
            // items were sorted first, the earliest one in buildDateComparator order is kept.
            val key = item.name to (item.versionCode to item.semanticVersionCode)
            if (seen.contains(key)) continue
            seen.add(key)
            var matched = false
            for (tool in toolItems) {
                // The call comes before or, so every tool sees the offer even after another tool
                // matched it. One item may register with several tools and entries.
                matched = tool.registerOffer(item) or matched
            }
            for (entry in toolEntries) {
                matched = entry.addIfSameKey(item) or matched
            }
            if (!matched) {
                // An item that no tool or entry accepted starts a new entry, which later items
                // with the same key can join.
                toolEntries.add(ToolEntry(item))
            }
        }

        for (entry in toolEntries) {
            entry.selectLatest()
        }
        for (tool in toolItems) {
            for (entry in toolEntries) {
                if (entry.getKey() == tool.getSourceName()) {
                    // A locked tool only takes an offer that findCompatible matches to its
                    // selected item's version; a null result means nothing is accepted.
                    if (tool.isLocked()) {
                        val compatible = entry.findCompatible(tool.getSelectedItem().version)
                        if (compatible != null) {
                            tool.acceptIfSameSource(compatible)
                        }
                    }
                    // Every tool whose source name equals the entry key adds its selected title as
                    // an extra key, whether it is locked or not.
                    entry.addExtraKey(tool.getSelected().title)
                }
            }
        }
    }

    private fun loadPlugins(
        plugins: List<Persistable>, toolItems: MutableList<ToolItem>
    ) {
        for (tool in toolItems) {
            // Only unlocked tools get extras. Each plugin's value is stored under the plugin's
            // name, so a later plugin with the same name overwrites an earlier one.
            if (!tool.isLocked()) {
                val source = tool.getSource()
                val extras = buildObject()
                for (plugin in plugins) {
                    val value = try {
                        plugin.load(tool.getSelected())
                    } catch (e: Throwable) {
                        Logger.error(decoded[15] + plugin.name + decoded[19] + source + decoded[6] + e.message)
                        // A failing plugin is logged and skipped, and the remaining plugins still
                        // run for this tool; a null result adds no key.
                        continue
                    }
                    if (value != null) {
                        extras.set<JsonNode>(plugin.name, value)
                    }
                }
                tool.setExtras(extras)
            }
        }
    }

    private fun finishTargets(toolItems: MutableList<ToolItem>) {
        for (tool in toolItems) {
            tool.recordVersion()
        }
        toolItems.sortWith<ToolItem>(ToolItem.comparator)
    }

    private fun installTargets(toolItems: MutableList<ToolItem>) {
        for (tool in toolItems) {
            val source = tool.getSource()
            Logger.info(decoded[3] + source + decoded[1] + tool.getCandidates().size)
            // Locked tools always get an empty config. For unlocked tools, a missing entry or a
            // failed load also falls back to an empty object.
            val config = if (!tool.isLocked()) {
                try {
                    (store.loadEntry(source) ?: buildObject())
                } catch (e: Throwable) {
                    Logger.error(e, decoded[13] + source + decoded[17] + e.message + decoded[2])
                    buildObject()
                }
            } else {
                buildObject()
            }
            val state = history.forDirectory(tool.getSource())
            // Each tool handled by this builder fills its initial statuses once
            lock.withLock {
                // The first build that meets this source fills its statuses and runs the status
                // action. The source is marked even if that action throws, so neither step repeats
                // on later builds.
                if (source !in initialized) {
                    tool.fillStatuses(config, state)
                    try {
                        store.withEntry(source, ProjectStatusAction)
                    } catch (e: Throwable) {
                        Logger.info(e, decoded[5])
                    }
                    initialized.add(source)
                }
            }
            tool.selectCandidate(state)
            tool.setConfig(config)
            tool.selectSecondary(state)
        }
    }

    private fun finishCandidates(toolEntries: MutableList<ToolEntry>) {
        for (entry in toolEntries) {
            entry.selectLatest()
        }
        toolEntries.sortWith<ToolEntry>(ToolEntry.comparator)
    }

    private fun finishWrappers(toolKeys: MutableList<ToolKey>) {
        for (key in toolKeys) {
            key.reset()
        }
        toolKeys.sortWith(ToolKey.comparator)
    }

    private fun addTargets(toolItems: MutableList<ToolItem>, resolver: ConfigStore, list: List<AppInfo>) {
        for (holder in list) {
            var matched = false
            var hasUnlockedTool = false
            for (tool in toolItems) {
                matched = tool.addCandidate(holder) or matched
                // Records whether an unlocked tool with the holder's name exists, even if that
                // tool declined the holder.
                hasUnlockedTool = (tool.getSourceName() == holder.name && !tool.isLocked()) or hasUnlockedTool
            }
            if (!matched) {
                // Reached only when no tool accepted the holder; the new tool's position comes
                // from the provider's index for the app's name and application type.
                val position = resolver.provider.indexOf(holder.name, holder.applicationType)
                val tool = ToolItem(holder)

                tool.setPosition(position)
                // The new tool is forced only when the app is pinned and an unlocked tool with the
                // same name already exists.
                tool.setForced(hasUnlockedTool && holder.isPinned)
                toolItems.add(tool)
            }
        }
    }

    companion object {
        private val decoded: Array<String> = decodeStrings()

        // The encoded data holds two segments of length-prefixed chunks, each segment with its own key
        private fun decodeStrings(): Array<String> {
            val result = Array(20) { "" }
            var count = 0
            var encoded = ""
            var length = encoded.length
            var chunkLength = 29
            var position = -1
            var key = 110
            var lastSegment = false
            if (encoded.isEmpty()) return placeholderStrings(20)
            while (true) {
                // Because position starts at -1, this step lands on 0 for the first chunk and
                // later skips the length character. For example, a first chunk of 29 spans 0 to
                // 28, encoded[29] gives the next length, and the next chunk starts at 30.
                position++
                result[count++] = loosePad(key, tightEncrypt(encoded.substring(position, position + chunkLength)))
                position += chunkLength
                if (position < length) {
                    chunkLength = encoded[position].code
                    continue
                }
                if (lastSegment) {
                    break
                }
                // When the first segment ends, decoding switches to the second segment with its
                // own first length and key, and it stops when that segment ends.
                encoded = ""
                length = encoded.length
                chunkLength = 21
                position = -1
                key = 31
                lastSegment = true
            }
            return result
        }

        private fun tightEncrypt(chunk: String): CharArray {
            val value = chunk.toCharArray()
            if (value.size < 2) {
                value[0] = (value[0].code xor 0x6d).toChar()
            }

            return value
        }

        private fun loosePad(
            key: Int, chars: CharArray
        ): String {
            val max1 = chars.size

            var i = 0
            while (i < max1) {
                val s = when (i % 7) {
                    0 -> 16
                    1 -> 81
                    2 -> 65
                    3 -> 34
                    4 -> 23
                    5 -> 77
                    else -> 109
                }

                // The mask is key xor a value that repeats every 7 positions; for example, key 110
                // at i = 2 gives 110 xor 65 = 47.
                chars[i] = (chars[i].code xor (key xor s)).toChar()
                i++
            }

            return String(chars).intern()
        }
    }
}
