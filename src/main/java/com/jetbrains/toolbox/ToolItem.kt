/*
 * Groups the installed copies of one application that share a single ChannelDirectory, picks one
 * of them as the selected build, filters incoming update offers through an UpdateFilter, and
 * renders the whole state as a Jackson ObjectNode report. The constructor seeds the candidates
 * with the original, and addCandidate adds more. selectCandidate must run before setConfig,
 * because setConfig reads the selected build. setConfig must also run before any offer or report,
 * because it assigns the lateinit filter. registerOffer feeds offerCandidate, which fills accepted
 * or skipped, and createTarget, computeDiff and toReport read those results. equals and hashCode
 * compare whole reports, so equality depends on all of this mutable state.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.time.Instant
import org.tinylog.kotlin.Logger

// Other callers name this class UpdateState.
typealias UpdateState = ToolItem

class ToolItem(private val original: AppInfo) : BaseEntry() {
    private val source: ChannelDirectory = original.localInfo
    /**
     * Raw failure flag, set by setConfig; isFailed hides it while the item is locked.
     */
    private var failed: Boolean = false
    private var status = LicenseStatus.UNKNOWN
    /**
     * Known builds keyed by version code or rank; toReport walks these keys in ascending order.
     * Offers and the filter's minVersion both add to it.
     */
    private val entriesById: MutableMap<Int, BuildVersion> = mutableMapOf()
    /**
     * Holds only AppInfo whose localInfo equals source, so every candidate lives in the same
     * directory.
     */
    private val candidates: MutableList<AppInfo> = mutableListOf()
    private var lastUpdate: Instant
    private var lastSync: Instant
    private var autoUpdate: Boolean = false
    private var selected: AppInfo? = null
    /**
     * The first offer the filter accepts; once it is set, offerCandidate ignores all later offers.
     */
    private var accepted: AppInfo2? = null
    private lateinit var filter: UpdateFilter
    /**
     * Offers the filter marked SKIPPED, kept in arrival order; the same offer can appear twice if
     * it is offered twice.
     */
    private var skipped: MutableList<AppInfo2>
    private var position: Int = 0
    private var pinned: Boolean = false
    /**
     * Cleared when a holder from another directory but with the same application type arrives;
     * toReport then flags a version mismatch.
     */
    private var unchanged: Boolean
    private var config: ObjectNode
    private var extras: ObjectNode
    private var secondary: AppInfo? = null
    private var fallback: AppInfo2? = null
    private var diff: ItemGroup? = null
    private val visible: MutableList<AppInfo>

    init {
        // source is initialised above this block, so the original always passes addCandidate's
        // directory check, and candidates.first() is never empty afterwards.
        addCandidate(original)
        this.lastUpdate = Instant.EPOCH
        this.lastSync = Instant.EPOCH
        this.skipped = mutableListOf()
        this.unchanged = true
        this.config = newObject()
        this.extras = newObject()
        this.visible = mutableListOf()
    }

    fun isPending(): Boolean {
        // createTarget with no installer returns an entry whenever an offer was accepted, so this
        // is true only when the config flag is set and accepted is non-null.
        return getBoolean(this.config.get(strings[65]), false) && this.createTarget(false, null) != null
    }

    private fun offerCandidate(item: AppInfo2) {
        if (this.accepted != null) {
            return
        }
        // When the selected build itself passes the filter, an offer survives only if it is the
        // same build or priorityComparator orders it strictly before the selected one (compare <
        // 0). Requires selected to be set.
        if (this.filter.evaluate(this.selected!!.rawState) != AcceptResult.DECLINED) {
            // An offer of the same build as the selected one is always evaluated
            val sameBuild = this.selected?.rawState?.semanticVersion == item.semanticVersion &&
                item.versionInfo == this.selected!!.rawState.versionInfo
            if (!sameBuild && AppInfo2.priorityComparator.compare(item, this.selected!!.rawState) >= 0) {
                return
            }
        }

        // Results other than ACCEPTED or SKIPPED drop the offer silently.
        when (this.filter.evaluate(item)) {
            AcceptResult.ACCEPTED -> this.accepted = item
            AcceptResult.SKIPPED -> this.skipped.add(item)
            else -> {}
        }
    }

    fun addCandidate(holder: AppInfo): Boolean {
        if (holder.localInfo != this.source) {
            // A foreign directory holding the same application type is not added, but it marks the
            // item as changed.
            if (holder.name == this.getSourceName()) {
                unchanged = false
            }

            return false
        } else {
            this.candidates.add(holder)
            // A later candidate with the same version code overwrites the earlier build info.
            this.entriesById[holder.rawState.versionCode] = holder.rawState.versionInfo
            return true
        }
    }

    fun acceptIfSameSource(item: AppInfo2) {
        // Applies only to locked items that are not forced, and it replaces accepted even if an
        // offer was already accepted.
        if (this.isLocked() && !pinned) {
            if (this.getSourceName() != item.name) {
                return
            }

            accepted = item
        }
    }

    /**
     * Sorts candidates in place, which changes which one is first, and records the first and the
     * rest under two different labels with an epoch timestamp. Skipped for locked or failed items
     * and when the sort order has no properties.
     */
    fun fillStatuses(config: ObjectNode, tracker: HistoryManager) {
        if (!this.isLocked() && !this.isFailed()) {
            val sortOrder: SortOrder = SortOrder.factory.create(config)
            if (isNullOrEmpty(sortOrder.properties) != false) {
                return
            }

            candidates.sortWith(sortOrder.comparator)
            for (candidate in candidates) {
                if (candidate == candidates.first()) {
                    tracker.record(candidate, strings[22], Instant.EPOCH)
                } else {
                    tracker.record(candidate, strings[43], Instant.EPOCH)
                }
            }

            Logger.info(strings[35])
        }
    }

    /**
     * Locked or failed items always keep the first candidate, whose order fillStatuses may have
     * changed; otherwise the tracker chooses. isFailed here reflects whatever setConfig last set.
     */
    fun selectCandidate(tracker: HistoryManager) {
        if (!this.isLocked() && !this.isFailed()) {
            this.selected = tracker.selectDefault(this.candidates)
        } else {
            this.selected = this.candidates.first()
        }

    }

    fun setForced(forced: Boolean) {
        pinned = forced
    }

    /**
     * Any parse error marks the item failed and falls back to a filter built from the selected
     * build, so getSelected must already be non-null. A non-positive selected version also marks
     * it failed. The filter's minVersion is added to entriesById only if its rank is not already
     * known.
     */
    fun setConfig(cfg: ObjectNode) {
        this.config = cfg

        try {
            this.filter = ProductParser.instance.parse(this.config)
            val minVersion = this.filter.minVersion
            if (minVersion != null && !this.entriesById.containsKey(minVersion.getRank())) {
                this.entriesById[minVersion.getRank()] = minVersion
            }
        } catch (e: Throwable) {
            this.failed = true
            this.filter = ProductParser.instance.convert(this.getSelected())
            Logger.debug(e, strings[33] + this.source)
        }

        if (!this.getSelectedItem().semanticVersion.isPositive || !this.getSelectedItem().versionInfo.isPositive()) {
            Logger.debug(strings[25] + this.source)
            this.failed = true
        }

    }

    fun selectSecondary(tracker: HistoryManager) {
        if (!this.isLocked() && !this.isFailed()) {
            // A match is kept only if it is one of this item's own candidates; with no match, a
            // fallback is looked up by the first candidate's title.
            val newTarget: AppInfo? = tracker.findMatching(this.candidates)
            if (newTarget != null) {
                if (!candidates.contains(newTarget)) {
                    return
                }
                this.secondary = newTarget
            } else {
                this.fallback = tracker.findFallback(this.candidates.get(0).title)
            }

        }
    }

    fun setExtras(extras: ObjectNode) {
        this.extras = extras
    }

    /**
     * Rejects failed or locked items and offers whose name and tags do not mention this item's
     * application type. A matching offer's build is recorded before filtering, so a declined offer
     * still shows in the known builds.
     */
    fun registerOffer(app: AppInfo2): Boolean {
        if (this.isFailed()) {
            return false
        } else if (this.isLocked()) {
            return false
        } else if (this.getSourceName() != app.name && !app.tags.contains(this.getSourceName())) {
            return false
        } else {
            entriesById[app.versionCode] = app.versionInfo
            offerCandidate(app)
            return false
        }
    }

    /**
     * Nothing happens without an accepted offer; an earlier diff is kept.
     */
    fun computeDiff(registry: PatchRegistry) {
        this.accepted?.let {
            this.diff = registry.resolve(it)
        }
    }

    /**
     * Items whose canonical location equals a configured group path move to the front, group by
     * group, and the rest follow in their original order. For example, items A(/x), B(/y), C(/x)
     * with one group /x give A, C, B. Zero or one item is copied as is.
     */
    fun setVisible(items: List<AppInfo>) {
        visible.clear()
        if (items.size <= 1) {
            this.visible.addAll(items)
        } else {
            val groupableEntries = items.toMutableList()
            for (it in asArray(
                this.config.get(strings[15])
            )) {
                val group = asObject(it)
                if (!isNullOrEmpty(group)) {
                    val groupPath = File(getString(group.get(strings[59]))).canonicalPath
                    if (groupPath.isNotEmpty()) {
                        val groupEntries = mutableListOf<AppInfo>()

                        val otherEntries = mutableListOf<AppInfo>()
                        for (entry in items) {
                            if (File(entry.location).canonicalPath == groupPath) {
                                groupEntries.add(entry)
                            } else {
                                otherEntries.add(entry)
                            }
                        }

                        visible.addAll(groupEntries)
                        groupableEntries.removeAll(groupEntries)
                    }
                }
            }

            this.visible.addAll(groupableEntries)
        }
    }

    /**
     * Only a positive minVersion is recorded, and an existing entry for the same rank wins.
     */
    fun recordVersion() {
        val selectedUpdate: BuildVersion? = this.filter.minVersion
        if (selectedUpdate != null) {
            val selectedUpdateId: Int = selectedUpdate.getRank()
            if (selectedUpdate.isPositive()) {
                if (!entriesById.containsKey(selectedUpdateId)) entriesById.put(selectedUpdateId, selectedUpdate)
            }
        }
    }

    fun isFailed(): Boolean {
        // A locked item never reports failure, even after setConfig set the flag.
        return failed && !isLocked()
    }

    fun isLocked(): Boolean {
        return source.isDetected
    }

    /**
     * Requires a selected build. Adds each visible entry under an index-based key. The first
     * non-simple entry is emitted only when there is at most one entry, and the full list only
     * when there are more. An accepted target wins over a skipped one, and the secondary build
     * over the fallback.
     */
    fun toReport(tasks: TaskRegistry? = null): ObjectNode {
        val model: ObjectNode = BaseEntry.registry.toNode(this.selected!!)
        model.put(strings[62], "${strings[47]}${this.selected!!.rawState.name}" + this.selected!!.applicationType)
        model.put(strings[0], true)
        if (tasks != null) {
            BaseEntry.registry.putOptionalInfo(tasks.findByProduct(this.selected!!), model)
        }

        model.put(strings[31], dateTimeFormatter.format(Instant.ofEpochMilli(this.selected!!.resolveFile().lastModified())))
        model.put(strings[46], this.selected!!.resolveFile().lastModified())
        val simpleNames = newArray()
        var firstRegular: ObjectNode? = null
        val duplicatesToKeep = newObject()
        getVisible().forEachIndexed { index, entry ->
            val node: ObjectNode = BaseEntry.registry.toNode(entry)
            val isSimple: Boolean = getBoolean(entry.rawState.withHash().get(strings[12]))
            val sourceIdentifier: String =
                getString(entry.rawState.withHash().get(strings[8]))
            if (isSimple) node.put(strings[60], true)

            node.put(strings[38], "${strings[9]}" + index)
            simpleNames.add(node)
            if (!isSimple && firstRegular == null) {
                firstRegular = node
            }

            // Entries with the same source identifier overwrite each other, so the last one wins.
            if (sourceIdentifier != "") {
                duplicatesToKeep.put(sourceIdentifier, node)
            }
        }

        model.put(strings[17], duplicatesToKeep)
        val firstRegularEntry = firstRegular
        if (firstRegularEntry != null && simpleNames.size() <= 1) {
            model.put(strings[63], firstRegularEntry)
        }

        if (simpleNames.size() > 1) {
            model.put(strings[20], simpleNames)
        }

        if (!isNullOrEmpty(this.config)) {
            model.put(strings[40], this.config)
        }

        model.put(strings[2], this.extras)
        val filteredTarget: ProductEntry? = this.createTarget(false, null)
        if (filteredTarget != null) {
            model.put(strings[41], BaseEntry.registry.toNodeWithDetails(filteredTarget))
        } else {
            val skippedTarget: ProductEntry? = this.createTarget(true, null)
            if (skippedTarget != null) {
                model.put(strings[50], BaseEntry.registry.toNodeWithDetails(skippedTarget))
            }
        }

        val update = newArray(skipped.map {
            objectOf(
                strings[14] to it.version,
                strings[52] to it.label
            )
        })
        model.put(strings[24], update)
        if (this.secondary != null) {
            model.put(strings[19], BaseEntry.registry.toNode(this.secondary!!))
        } else if (this.fallback != null) {
            model.put(strings[1], BaseEntry.registry.createEmptyNode(this.fallback!!))
        }

        if (this.isLocked()) {
            model.put(strings[66], true)
        }

        if (this.isFailed()) {
            model.put(strings[21], true)
        }

        model.put(strings[55], this.selected!!.rawState.label)
        val stats = newObject()
        // An epoch lastUpdate means "never" and is left out.
        if (isAfterEpoch(this.lastUpdate)) {
            stats.put(strings[64], this.lastUpdate.toEpochMilli())
        }

        stats.put(strings[26], OutputFormat.format(this.status))
        stats.put(strings[11], autoUpdate)
        model.put(strings[53], stats)
        model.put(strings[32], this.selected!!.isPinned)
        val forceSelected: Boolean = pinned && this.selected!!.isPinned
        model.put(strings[45], forceSelected)
        val report = newObject()
        val builds = newObject()
        val remoteBuild = this.filter.minVersion
        // Without a minVersion the rank is 0, so an unchanged-false item with a nonzero selected
        // version code is flagged.
        val remoteLast = remoteBuild?.getRank() ?: 0
        if (remoteBuild != null) {
            builds.put(strings[10], objectOf())
        }

        if (!this.unchanged) {
            if (remoteLast != this.selected!!.rawState.versionCode) {
                model.put(strings[28], true)
            }
        }

        val knownBuilds = newArray()

        for (buildKey in entriesById.keys.sorted()) {
            // Keys come from this same map, whose values are non-null, so the lookup always
            // succeeds.
            val known = entriesById.get(buildKey) ?: throw NullPointerException()
            // Each known build gets its own copy of the filter set to that build and applied to
            // the config; the build matching the filter's rank is marked.
            val updateFilter = UpdateFilter(this.filter)
            updateFilter.updateMinVersion(known)
            val buildEntry = objectOf(strings[27] to known.getTitle(), strings[4] to updateFilter.applyTo(
                this.config
            ))
            if (remoteLast == buildKey) {
                buildEntry.put(strings[56], true)
            }

            knownBuilds.add(buildEntry)
        }

        builds.put(strings[18], knownBuilds)
        report.put(strings[49], builds)
        // The platform flag is true whenever the filter names a platform; the second entry applies
        // a filter copy toggled for the selected build's semantic version.
        val target = strings[56] to (this.filter.platform != null)
        val currentFilter = UpdateFilter(this.filter)
        currentFilter.togglePlatform(this.selected!!.rawState.semanticVersion)
        val currentTarget = strings[4] to currentFilter.applyTo(
            this.config
        )
        val filterEntries = objectOf(target, currentTarget)
        report.put(strings[54], filterEntries)
        model.put(strings[58], report)
        return model
    }

    fun matchesReport(report: ObjectNode): Boolean {
        val node = report.get(strings[6])
        if (!node.isObject) {
            return false
        }

        // The report's object node is compared with the selected build's own matches logic.
        return this.selected!!.matches(asObject(node))
    }

    fun findByReport(report: ObjectNode): AppInfo? {
        val list: List<AppInfo> = this.getVisible()

        // Returns the first visible entry whose hashed state node equals the report's object, or
        // null.
        val selectedTarget = asObject(report.get(strings[3]))
        for (entry in list) {
            if (entry.rawState.withHash(true) == selectedTarget) return entry
        }

        return null
    }

    fun getSelected(): AppInfo {
        return this.selected!!
    }

    fun getConfig(): ObjectNode {
        return this.config
    }

    fun getTitle(): String {
        return getString(this.config.get(strings[44]), "")
    }

    fun getCandidates(): List<AppInfo> {
        return this.candidates
    }

    fun getSelectedItem(): AppInfo2 {
        return this.selected!!.rawState
    }

    fun getVisible(): List<AppInfo> {
        return this.visible
    }

    fun createTarget(includeSkipped: Boolean = false, installer: InstallManager? = null): ProductEntry? {
        val accepted = this.accepted
        if (accepted != null) {
            // Parsed as (not pinned and same name) or no installer. In that case the selected
            // build's directory is reused; otherwise the installer allocates a new one, and any
            // failure there yields null.
            if (!getSelected().isPinned && getSelected().name == accepted.name || installer == null) {
                return ProductEntry(getSelected().localInfo, accepted, this.diff)
            }
            return try {
                ProductEntry(installer.allocateDirectory(accepted), accepted, this.diff)
            } catch (e: Throwable) {
                null
            }
        } else {
            // Without an accepted offer, the first skipped offer is used only when includeSkipped
            // is true.
            return if (skipped.isNotEmpty() && includeSkipped) ProductEntry(
                getSelected().localInfo,
                skipped.first(),
                diff
            ) else null
        }
    }

    fun getSecondary(): AppInfo? {
        return this.secondary
    }

    fun getFallbackTarget(): ProductEntry? {
        return this.fallback?.let {
            // The fallback target reuses the selected directory and carries no diff.
            ProductEntry(getSelected().localInfo, it, null)
        }
    }

    fun getSourceName(): String {
        return this.source.applicationType
    }

    fun getSource(): ChannelDirectory {
        return this.source
    }

    fun getSourceId(): String {
        return this.source.channelId
    }

    fun getExtras(): ObjectNode {
        return this.extras
    }

    fun getPosition(): Int {
        return this.position
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    override fun equals(other: Any?): Boolean {
        // Builds two full reports per comparison, so both items need a selected build; hashCode
        // uses the same report to stay consistent.
        return other is ToolItem && this.toReport() == other.toReport()
    }

    override fun hashCode(): Int {
        return this.toReport().hashCode()
    }

    companion object {
        /**
         * Indexed by position; every lookup in this class uses a fixed index into this table.
         */
        private val strings: Array<String>

        // Builds the string table from two encoded blobs of length-prefixed chunks
        init {
            // Each chunk after the first is preceded by one char whose code is the next chunk's
            // length. The first blob starts with length 11 and key 4, the second with length 21
            // and key 40. When a blob is empty, placeholderStrings fills the table instead.
            val decoded = arrayOfNulls<String>(67)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 11
            var offset = -1
            var key = 4
            var secondBlob = false
            if (blob.isEmpty()) placeholderStrings(67).copyInto(decoded) else while (true) {
                // Steps over the length char; offset starts at -1, so the first chunk begins at 0.
                offset++
                decoded[count++] = decode(key, unmask(blob.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset < blobLength) {
                    chunkLength = blob[offset].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                secondBlob = true
                blob = ""
                blobLength = blob.length
                chunkLength = 21
                offset = -1
                key = 40
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        /**
         * Exposed as a static field so that Java callers can sort items with
         * SortableItemComparator.
         */
        @JvmStatic
        val comparator: Comparator<ToolItem> = SortableItemComparator

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-char chunks get an extra XOR on their one char; longer chunks pass
            // through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles through seven values by index, and each one is combined with the
                // per-blob key before the XOR.
                val mask = when (index % 7) {
                    0 -> 81
                    1 -> 92
                    2 -> 114
                    3 -> 6
                    4 -> 125
                    5 -> 65
                    else -> 98
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            // Interning makes equal decoded strings share one instance.
            return String(chars).intern()
        }
    }
}
