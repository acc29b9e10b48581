/*
 * Checks for and installs an application update. State comes from updateChecker into stateRef on
 * each refresh, and refresh runs whenever the tool source, config store or install state
 * observable fires; task changes are published through updateFlow. Installing runs from tryInstall
 * through acquireLock to runInstall, started with RefreshLambda.launch; runInstall installs the
 * item, then runInstallFor opens a session, launches it with this process's pid and fires a retry
 * event. The busy flag blocks a second install until the ReleaseHandle is executed. Text comes
 * from length-prefixed XOR tables unpacked in the companion.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

class UpdateService(
    private val toolSource: ToolSource,
    private val installManager: InstallManager,
    private val appInstaller: AppInstaller2,
    private val logSink: LogSink,
    private val progressReporter: ProgressReporter,
    private val tasks: TaskRegistry,
    private val configStore: ConfigStore,
    private val environment: SettingsSnapshot,
    private val telemetry: EventReporter,
    private val updateChecker: UpdateChecker2,
    private val eventChannels: EventChannels
) : AppHandler {

    /**
     * Any change in tool source, config or install state re-runs the update check.
     */
    init {
        toolSource.observable.subscribe { refresh() }
        configStore.changes.subscribe { refresh() }
        installManager.state.subscribe { refresh() }
    }

    private val updateChannel = ObservableValue<ObjectNode>()
    /**
     * True while an install holds the lock; acquireLock sets it and ReleaseHandle clears it.
     */
    internal val busy = AtomicBoolean(false)
    /**
     * Starts with no pending update and an empty task object.
     */
    private val stateRef = AtomicReference(UpdateResult(false, null, objectOf()))

    val updateFlow: ReadOnlyObservable<ObjectNode>
        get() = updateChannel.observable

    /**
     * Returns at once when there is no pending update. Otherwise it reads stateRef again, because
     * refresh can replace the state between the two reads. A missing item is reported only for
     * automatic (non-manual) triggers.
     */
    fun triggerAction(manual: Boolean) {
        if (!hasPendingUpdate()) return
        val item = stateRef.get().update
        if (item == null) {
            Logger.debug(strings[26])
            if (!manual) reportError(strings[38])
            return
        }
        tryInstall(item, manual)
    }

    /**
     * Returns a deep copy of the task with the busy flag added, so callers never change the stored
     * state.
     */
    fun getCurrentState(): ObjectNode {
        val snapshot = stateRef.get().updateTask.deepCopy()
        snapshot.put(strings[25], busy.get())
        return snapshot
    }

    fun hasPendingUpdate(): Boolean = stateRef.get().update != null

    override fun matches(item: FeedItem2): Boolean = ExpectedNameCheck.matchesExpected(item.name)

    override fun apply(item: FeedItem2) {
        tryInstall(item, false)
    }

    /**
     * Installs the item under an indeterminate progress task, then hands the installed AppInfo to
     * runInstallFor. On failure it logs. If progress was not cancelled, it reports the error
     * action and message, and returns early only when AppInfo.states is non-null. Otherwise, or
     * after a cancellation, it reports the second telemetry action. The finally block still
     * releases the lock and finishes progress.
     */
    private fun runInstall(handle: Task, item: FeedItem2, manual: Boolean) {
        val progress = progressReporter.createTask(strings[45], DisplayMode.INDETERMINATE)
        // AppInfo.states is read before the install, and that earlier value decides the early
        // return in the catch block.
        val states = AppInfo.states
        val file = appInstaller.resolveChildFile(strings[3], strings[12])

        val options = ChannelDirectory(
            false,
            file,
            strings[42],
            strings[39]
        )

        telemetry.reportAction(strings[37], progress.getDigits(), item.label, userInitiated = manual)
        try {
            // .first takes the installed AppInfo from the install result pair.
            val installed = installManager.install(InstallRequest(options, item, null), progress, emptyList()).first
            runInstallFor(handle, installed, manual)
        } catch (e: Throwable) {
            Logger.error(e, strings[1] + item.name + strings[10])
            if (!progress.isCancelled()) {
                telemetry.reportAction(strings[2], progress.getDigits(), item.label, strings[7], manual)
                reportError(e.message ?: strings[33])
                if (states != null) return
            }
            telemetry.reportAction(strings[18], progress.getDigits(), item.label, strings[15], manual)
        } finally {
            handle.execute()
            progress.finish()
        }
    }

    /**
     * Without a session it reports the title and releases the lock. Launch arguments are three
     * fixed entries plus this process's pid. On macOS, two more are appended: a fixed entry and
     * the canonical parent directory.
     */
    private fun runInstallFor(handle: Task, holder: AppInfo, manual: Boolean) {
        Logger.debug(strings[9])
        val session = installManager.createSession(holder)
        if (session == null) {
            Logger.debug("${strings[31]}$holder${strings[16]}")
            reportError("${strings[30]}${holder.title}")
            handle.execute()
            return
        }

        var args: List<String> = listOf(
            strings[13],
            strings[22],
            strings[32],
            currentPid().toString()
        )

        if (AppConstants.macOs) {
            val appDir = AppPaths.parentDir
            Logger.info(strings[27] + appDir)
            args = args + strings[17] + appDir.canonicalPath
        }

        try {
            session.launch(args)
            Logger.info(strings[14])
            eventChannels.fireRetry()
        } catch (e: Throwable) {
            Logger.info(e, strings[44] + e.message)
            reportError(e.message ?: strings[43])
            handle.execute()
        }
    }

    /**
     * Rejects any item whose name is not exactly expectedNames[1]. If another install holds the
     * lock, it logs, and reports only when the call is automatic. Otherwise it launches
     * runInstall, which carries the handle.
     */
    private fun tryInstall(item: FeedItem2, manual: Boolean) {
        if (!ExpectedNameCheck.matchesExpected(item.name)) {
            reportError(strings[41])
            return
        }
        val handle = acquireLock() ?: run {
            Logger.debug(strings[20])
            if (!manual) reportError(strings[19])
            return
        }
        RefreshLambda.launch { runInstall(handle, item, manual) }
    }

    private fun currentPid(): Long {
        return ProcessHandle.current().pid()
    }

    private fun reportError(message: String) {
        logSink.debug(strings[23] + message)
    }

    /**
     * compareAndExchange returns the previous value. True means an install already holds the flag,
     * so it returns null; false means this call set the flag and receives a ReleaseHandle.
     */
    private fun acquireLock(): ReleaseHandle? {
        return if (busy.compareAndExchange(false, true)) null else ReleaseHandle(this)
    }

    /**
     * Copies the old task before replacing the state, then compares by ObjectNode equality.
     * updateFlow fires only when the task content changed, and the dispatched value includes the
     * busy flag.
     */
    internal fun refresh() {
        val snapshot = stateRef.get().updateTask.deepCopy()
        stateRef.set(updateChecker.check())
        if (snapshot != stateRef.get().updateTask) {
            updateChannel.dispatch(getCurrentState())
        }
    }

    companion object ExpectedNameCheck {
        private val SERVICE_MASKS = intArrayOf(118, 2, 29, 67, 6, 85, 29)

        // Packed string tables: each entry is preceded by its length, the very first length is given separately.
        @Suppress("UNCHECKED_CAST")
        private val strings: Array<String> = arrayOfNulls<String>(47).also { table ->
            val next = unpack("", 6, 36, 0x1d, SERVICE_MASKS, table, 0)
            unpack("", 18, 90, 0x1d, SERVICE_MASKS, table, next)
        } as Array<String>

        @Suppress("UNCHECKED_CAST")
        private val expectedNames: Array<String> = arrayOfNulls<String>(2).also { table ->
            unpack("", 15, 81, 0x47, intArrayOf(29, 8, 27, 46, 77, 26, 71), table, 0)
        } as Array<String>

        /**
         * Case-sensitive exact match against the second table entry only.
         */
        fun matchesExpected(name: String): Boolean {
            return name == expectedNames[1]
        }

        /**
         * Splits data into chunks. The first chunk's length is firstLength, and after each chunk
         * the next character's code gives the following length. Each chunk is flipped, decoded and
         * written into target from start. It returns the index after the last slot written, so a
         * second call can continue the same table.
         */
        internal fun unpack(
            data: String,
            firstLength: Int,
            key: Int,
            flipMask: Int,
            masks: IntArray,
            target: Array<String?>,
            start: Int
        ): Int {
            var index = start
            var length = firstLength
            var offset = -1
            if (data.isEmpty()) return placeholderStrings(target.size).copyInto(target).size
            while (true) {
                // offset starts at -1, so the first increment lands on 0; on later passes the
                // increment steps over the length character.
                offset++
                target[index++] = decode(key, flip(data.substring(offset, offset + length), flipMask), masks)
                offset += length
                // Stops once no character is left to serve as the next length prefix.
                if (offset >= data.length) return index
                length = data[offset].code
            }
        }

        /**
         * Only a one-character string is XORed with flipMask; longer strings pass through
         * unchanged.
         */
        internal fun flip(s: String, flipMask: Int): CharArray {
            val chars = s.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor flipMask).toChar()
            }
            return chars
        }

        /**
         * XORs each character with key combined with masks[i % 7], so masks needs at least seven
         * entries. Interning makes equal results share one instance.
         */
        internal fun decode(key: Int, chars: CharArray, masks: IntArray): String {
            for (i in chars.indices) {
                chars[i] = (chars[i].code xor (key xor masks[i % 7])).toChar()
            }
            return String(chars).intern()
        }
    }
}
