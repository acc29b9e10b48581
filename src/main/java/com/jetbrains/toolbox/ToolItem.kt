package com.jetbrains.toolbox

import com.a.a.c.j.fR
import java.io.File
import java.time.Instant
import org.tinylog.a.W9

class ToolItem(private val original: Holder) : BaseEntry() {
    private val source: ChannelDirectory = original.directory()
    private var failed: Boolean = false
    private var status = LicenseStatus.UNKNOWN
    private val entriesById: MutableMap<Int, BuildVersion> = mutableMapOf()
    private val candidates: MutableList<Holder> = mutableListOf()
    private var lastUpdate: Instant
    private var lastSync: Instant
    private var autoUpdate: Boolean = false
    private var selected: Holder? = null
    private var accepted: AppInfo2? = null
    private lateinit var filter: UpdateFilter
    private var skipped: MutableList<AppInfo2>
    private var position: Int = 0
    private var pinned: Boolean = false
    private var unchanged: Boolean
    private var config: fR
    private var extras: fR
    private var secondary: Holder? = null
    private var fallback: AppInfo2? = null
    private var diff: ItemGroup? = null
    private val visible: MutableList<Holder>

    init {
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
        return getBoolean(this.config.a(strings[65]), false) && this.createTarget(false, null as InstallManager?) != null
    }

    private fun offerCandidate(item: AppInfo2) {
        if (this.accepted != null) {
            return
        }
        if (this.filter.evaluate(this.selected!!.appInfo()) != AcceptResult.DECLINED) {
            // An offer of the same build as the selected one is always evaluated
            val sameBuild = this.selected?.appInfo()?.versionKey() == item.versionKey() &&
                item.buildVersion().matches(this.selected!!.appInfo().buildVersion())
            if (!sameBuild && AppInfo2.versionComparator().compare(item, this.selected?.appInfo()) >= 0) {
                return
            }
        }

        when (this.filter.evaluate(item)) {
            AcceptResult.ACCEPTED -> this.accepted = item
            AcceptResult.SKIPPED -> this.skipped.add(item)
            else -> {}
        }
    }

    fun addCandidate(holder: Holder): Boolean {
        if (holder.directory() != this.source) {
            if (holder.toolId() == this.getSourceName()) {
                unchanged = false
            }

            return false
        } else {
            this.candidates.add(holder)
            this.entriesById[holder.appInfo().buildId()] = holder.appInfo().buildVersion()
            return true
        }
    }

    fun acceptIfSameSource(item: AppInfo2) {
        if (this.isLocked() && !pinned) {
            if (this.getSourceName() != item.toolId()) {
                return
            }

            accepted = item
        }
    }

    fun fillStatuses(config: fR, tracker: HistoryManager) {
        if (!this.isLocked() && !this.isFailed()) {
            val licenseStatus: ResponseData = ResponseData.parse(config)
            if (isNullOrEmpty(licenseStatus.status()) != false) {
                return
            }

            candidates.sortWith(licenseStatus.ordering())
            for (candidate in candidates) {
                if (candidate == candidates.first()) {
                    tracker.record(candidate, strings[22], Instant.EPOCH)
                } else {
                    tracker.record(candidate, strings[43], Instant.EPOCH)
                }
            }

            W9.i.b(strings[35])
        }
    }

    fun selectCandidate(tracker: HistoryManager) {
        if (!this.isLocked() && !this.isFailed()) {
            this.selected = tracker.selectFrom(this.candidates)
        } else {
            this.selected = this.candidates.first()
        }

    }

    fun setForced(forced: Boolean) {
        pinned = forced
    }

    fun setConfig(cfg: fR) {
        this.config = cfg

        try {
            this.filter = UpdateFilter.fromConfig(this.config)
            val item = this.filter.selectedBuild()
            if (item != null && !this.entriesById.containsKey(item.id())) {
                this.entriesById[item.id()] = item
            }
        } catch (e: Throwable) {
            this.failed = true
            this.filter = UpdateFilter.fromHolder(this.getSelected())
            W9.i.a(e, strings[33] + this.source)
        }

        if (!this.getSelectedItem().baseVersion().isValid() || !this.getSelectedItem().buildVersion().isValid()) {
            W9.i.a(strings[25] + this.source)
            this.failed = true
        }

    }

    fun selectSecondary(tracker: HistoryManager) {
        if (!this.isLocked() && !this.isFailed()) {
            val newTarget: Holder? = tracker.findPreferred(this.candidates)
            if (newTarget != null) {
                if (!candidates.contains(newTarget)) {
                    return
                }
                this.secondary = newTarget
            } else {
                this.fallback = tracker.findLatest(this.candidates.get(0).productCode())
            }

        }
    }

    fun setExtras(extras: fR) {
        this.extras = extras
    }

    fun registerOffer(app: AppInfo2): Boolean {
        if (this.isFailed()) {
            return false
        } else if (this.isLocked()) {
            return false
        } else if (this.getSourceName() != app.toolId() && !app.alternativeIds().contains(this.getSourceName())) {
            return false
        } else {
            entriesById[app.buildId()] = app.buildVersion()
            offerCandidate(app)
            return false
        }
    }

    fun computeDiff(registry: PatchRegistry) {
        this.accepted?.let {
            this.diff = registry.diffFor(it)
        }
    }

    fun setVisible(items: List<Holder>) {
        visible.clear()
        if (items.size <= 1) {
            this.visible.addAll(items)
        } else {
            val groupableEntries = items.toMutableList()
            for (it in asArray(
                this.config.a(strings[15])
            )) {
                val group = asObject(it)
                if (!isNullOrEmpty(group)) {
                    val groupPath = File(getString(group.a(strings[59]))).canonicalPath
                    if (groupPath.isNotEmpty()) {
                        val groupEntries = mutableListOf<Holder>()

                        val otherEntries = mutableListOf<Holder>()
                        for (generated in items) {
                            if (generated.location().canonicalPath == groupPath) {
                                groupEntries.add(generated)
                            } else {
                                otherEntries.add(generated)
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

    fun recordVersion() {
        val selectedUpdate: BuildVersion? = this.filter.selectedBuild()
        if (selectedUpdate != null) {
            val selectedUpdateId: Int = selectedUpdate.id()
            if (selectedUpdate.isValid()) {
                if (!entriesById.containsKey(selectedUpdateId)) entriesById.put(selectedUpdateId, selectedUpdate)
            }
        }
    }

    fun isFailed(): Boolean {
        return failed && !isLocked()
    }

    fun isLocked(): Boolean {
        return source.isLocked()
    }

    fun toReport(loader: TaskRegistry? = null): fR {
        val model: fR = ModelBuilder.describe(this.selected!!)
        model.a(strings[62], "${strings[47]}${this.selected!!.appInfo().toolId()}" + this.selected!!.installId())
        model.a(strings[0], true)
        if (loader != null) {
            ModelBuilder.merge(loader.stateFor(this.selected!!), model)
        }

        model.a(strings[31], dateTimeFormatter.format(this.selected!!.timestamp()))
        model.a(strings[46], this.selected!!.timestamp())
        val simpleNames = newArray()
        var firstRegular: fR? = null
        val duplicatesToKeep = newObject()
        getVisible().forEachIndexed { simpleCount, entry ->
            val source: fR = ModelBuilder.describe(entry)
            val isSimple: Boolean = getBoolean(entry.appInfo().toJson().a(strings[12]))
            val sourceIdentifier: String =
                getString(entry.appInfo().toJson().a(strings[8]))
            if (isSimple) source.a(strings[60], true)

            source.a(strings[38], "${strings[9]}" + simpleCount)
            simpleNames.a(source)
            if (!isSimple && firstRegular == null) {
                firstRegular = source
            }

            if (sourceIdentifier != "") {
                duplicatesToKeep.c(sourceIdentifier, source)
            }
        }

        model.c(strings[17], duplicatesToKeep)
        val firstRegularEntry = firstRegular
        if (firstRegularEntry != null && simpleNames.b() <= 1) {
            model.c(strings[63], firstRegularEntry)
        }

        if (simpleNames.b() > 1) {
            model.c(strings[20], simpleNames)
        }

        if (!isNullOrEmpty(this.config)) {
            model.c(strings[40], this.config)
        }

        model.c(strings[2], this.extras)
        val filteredTarget: Target? = this.createTarget(false, null as InstallManager?)
        if (filteredTarget != null) {
            model.c(strings[41], ModelBuilder.describeTarget(filteredTarget))
        } else {
            val skippedTarget: Target? = this.createTarget(true, null as InstallManager?)
            if (skippedTarget != null) {
                model.c(strings[50], ModelBuilder.describeTarget(skippedTarget))
            }
        }

        val update = newArray(skipped.map {
            objectOf(
                strings[14] to original.appInfo().versionName(),
                strings[52] to original.productCode()
            )
        })
        model.c(strings[24], update)
        if (this.secondary != null) {
            model.c(strings[19], ModelBuilder.describe(this.secondary!!))
        } else if (this.fallback != null) {
            model.c(strings[1], ModelBuilder.describeApp(this.fallback!!))
        }

        if (this.isLocked()) {
            model.a(strings[66], true)
        }

        if (this.isFailed()) {
            model.a(strings[21], true)
        }

        model.a(strings[55], this.selected!!.appInfo().label())
        val stats = newObject()
        if (isAfterEpoch(this.lastUpdate)) {
            stats.a(strings[64], this.lastUpdate.toEpochMilli())
        }

        stats.a(strings[26], OutputFormat.format(this.status))
        stats.a(strings[11], autoUpdate)
        model.c(strings[53], stats)
        model.a(strings[32], this.selected!!.isPinnable())
        val forceSelected: Boolean = pinned && this.selected!!.isPinnable()
        model.a(strings[45], forceSelected)
        val report = newObject()
        val builds = newObject()
        val remoteBuild = this.filter.selectedBuild()
        val remoteLast = remoteBuild?.id() ?: 0
        if (remoteBuild != null) {
            builds.c(strings[10], objectOf())
        }

        if (!this.unchanged) {
            if (remoteLast != this.selected!!.appInfo().buildId()) {
                model.a(strings[28], true)
            }
        }

        val knownBuilds = newArray()

        for (buildKey in entriesById.keys.sorted()) {
            val known = entriesById.get(buildKey) ?: throw NullPointerException()
            val updateFilter = UpdateFilter(this.filter)
            updateFilter.select(known)
            val buildEntry = objectOf(strings[27] to known.name(), strings[4] to updateFilter.describe(
                this.config
            ))
            if (remoteLast == buildKey) {
                buildEntry.a(strings[56], true)
            }

            knownBuilds.a(buildEntry)
        }

        builds.c(strings[18], knownBuilds)
        report.c(strings[49], builds)
        val target = strings[56] to (this.filter.pinnedBuild() != null)
        val currentFilter = UpdateFilter(this.filter)
        currentFilter.select(this.selected!!.appInfo().baseVersion())
        val currentTarget = strings[4] to currentFilter.describe(
            this.config
        )
        val filterEntries = objectOf(target, currentTarget)
        report.c(strings[54], filterEntries)
        model.c(strings[58], report)
        return model
    }

    fun matchesReport(report: fR): Boolean {
        val node = report.a(strings[6])
        if (!node.d()) {
            return false
        }

        return this.selected!!.matches(asObject(node))
    }

    fun findByReport(report: fR): Holder? {
        val list: List<Holder> = this.getVisible()

        val selectedTarget = asObject(report.a(strings[3]))
        for (entry in list) {
            if (entry.appInfo().toJson(true) == selectedTarget) return entry
        }

        return null
    }

    fun getSelected(): Holder {
        return this.selected!!
    }

    fun getConfig(): fR {
        return this.config
    }

    fun getTitle(): String {
        return getString(this.config.a(strings[44]), "")
    }

    fun getCandidates(): List<Holder> {
        return this.candidates
    }

    fun getSelectedItem(): AppInfo2 {
        return this.selected!!.appInfo()
    }

    fun getVisible(): List<Holder> {
        return this.visible
    }

    fun createTarget(includeSkipped: Boolean = false, installer: InstallManager? = null): Target? {
        val accepted = this.accepted
        if (accepted != null) {
            if (!getSelected().isStandalone() && getSelected().toolId() == accepted.toolId() || installer == null) {
                return Target(getSelected().directory(), accepted, this.diff)
            }
            return try {
                Target(installer.directoryFor(accepted), accepted, this.diff)
            } catch (e: Throwable) {
                null
            }
        } else {
            return if (skipped.isNotEmpty() && includeSkipped) Target(
                getSelected().directory(),
                skipped.first(),
                diff
            ) else null
        }
    }

    fun getSecondary(): Holder? {
        return this.secondary
    }

    fun getFallbackTarget(): Target? {
        return this.fallback?.let {
            Target(getSelected().directory(), it, null)
        }
    }

    fun getSourceName(): String {
        return this.source.toolId()
    }

    fun getSource(): ChannelDirectory {
        return this.source
    }

    fun getSourceId(): String {
        return this.source.id()
    }

    fun getExtras(): fR {
        return this.extras
    }

    fun getPosition(): Int {
        return this.position
    }

    fun setPosition(position: Int) {
        this.position = position
    }

    override fun equals(other: Any?): Boolean {
        return other is ToolItem && this.toReport() == other.toReport()
    }

    override fun hashCode(): Int {
        return this.toReport().hashCode()
    }

    companion object {
        private val strings: Array<String>

        // Builds the string table from two encoded blobs of length-prefixed chunks
        init {
            val decoded = arrayOfNulls<String>(67)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var chunkLength = 11
            var offset = -1
            var key = 4
            var secondBlob = false
            if (blob.isEmpty()) placeholderStrings(67).copyInto(decoded) else while (true) {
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

        @JvmStatic
        val comparator: Comparator<ToolItem> = SortableItemComparator

        private fun unmask(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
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
            return String(chars).intern()
        }
    }
}
