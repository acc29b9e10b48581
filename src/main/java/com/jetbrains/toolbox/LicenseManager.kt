/*
 * Decides when a tool refresh runs and publishes why. The constructor subscribes five handlers,
 * each holding this manager, to install, feed, file, project and auth state streams. requestCheck
 * throttles non-user checks against lastCheck and queues the checks that get through on
 * LicenseRefresher. processAndLog times scheduler.refresh for a given reason and logs how long it
 * took.
 */
package com.jetbrains.toolbox

import java.time.Instant
import kotlin.jvm.functions.Function1
import org.tinylog.kotlin.Logger

// Other callers name this class UpdateChecker.
typealias UpdateChecker = LicenseManager

/**
 * fileStore, projectsController and authManager are used only to attach handlers in init and are
 * not kept as fields.
 */
class LicenseManager(
    client: InstallManager,
    store: ToolSource,
    scheduler: ItemRepository,
    projectsController: ProjectsController,
    fileStore: FileStore,
    authManager: AuthManager
) {

    internal val client: InstallManager
    /**
     * Writable holder of the latest CheckReason. getStates hands out only its read-only view,
     * while getStateSource exposes the holder itself.
     */
    private val states: ObservableValue<CheckReason>
    internal val store: ToolSource
    internal val scheduler: ItemRepository
    /**
     * Time of the last check that was allowed through. Throttled requests never move it.
     */
    private var lastCheck: Instant

    init {
        this.client = client
        this.store = store
        this.scheduler = scheduler
        client.state.subscribe(LocalFeedUpdateHandler(this))
        store.observable.subscribe(RemoteFeedUpdateHandler(this))
        fileStore.changes().subscribe(ChannelSettingsHandler(this))
        projectsController.state.subscribe(ProjectsDetectedHandler(this))
        authManager.getStateChannel().subscribe(LicenseInfoListener(this))
        states = ObservableValue()
        // The clock starts at construction. If the manager is created at t=0, a SCHEDULED_UPDATE
        // at t=60 returns without a refresh, and one at t=301 goes through.
        lastCheck = Instant.now()
    }

    fun getStates(): ReadOnlyObservable<CheckReason> {
        return states.observable
    }

    fun getStateSource(): ObservableValue<CheckReason> {
        return states
    }

    /**
     * USER_REQUEST skips the time test and always resets the clock. For example, with lastCheck at
     * t=0, a user request at t=10 launches a check and moves lastCheck to t=10.
     */
    fun requestCheck(reason: CheckReason) {
        // Checks not requested by the user run at most once every 300 seconds
        if (reason != CheckReason.USER_REQUEST && lastCheck.plusSeconds(300L)
                .isAfter(Instant.now())
        ) {
            // A throttled request whose reason is outside these three still queues a notification
            // through dispatchState. The three listed reasons are dropped silently.
            if (reason != CheckReason.WINDOW_SHOWN && reason != CheckReason.SCHEDULED_UPDATE && reason != CheckReason.BEFORE_DOWNLOAD) {
                dispatchState(reason)
            }
            return
        }
        // lastCheck is updated before the work is queued, so a second request arriving while the
        // first is still pending is already throttled.
        lastCheck = Instant.now()
        LicenseRefresher.launch(ApplyStateAction(this, reason))
    }


    /**
     * The listener may receive null, and it is invoked from the queued UpdateCheckCallback rather
     * than on this call.
     */
    fun subscribe(listener: (EntrySnapshot?) -> Unit) {
        LicenseRefresher.launch(UpdateCheckCallback(this, listener))
    }

    internal fun dispatchState(reason: CheckReason) {
        LicenseRefresher.launch(NotifyLicenseEvent(this, reason))
    }

    internal fun processAndLog(reason: CheckReason) {
        val startTime: Long = System.currentTimeMillis()
        scheduler.refresh(reason)
        val elapsed = System.currentTimeMillis() - startTime
        // The log line is built as table entry 3, then the elapsed milliseconds, then entry 0,
        // then the reason.
        Logger.debug(LicenseManager.strings[3] + elapsed + LicenseManager.strings[0] + reason)
    }

    companion object {
        /**
         * Ten-entry string table filled once when the companion object is initialised.
         */
        private val strings: Array<String>

        // Decodes the obfuscated string table
        init {
            val ss = Array(10) { "" }
            var i = 0
            var s = ""
            var length = "".length
            var c = '\u0004'
            var i1 = -1
            if (s.isEmpty()) strings = placeholderStrings(10) else l1@ while (true) {
                var i2 = 127
                i1++
                var s1 = s.substring(i1, i1 + c.code)
                var i3 = -1
                while (true) {
                    val i4 = i3
                    val s2 = unscramble(
                        i2,
                        toXorChars(s1)
                    )
                    if (i3 == 0) {
                        ss[i++] = s2
                        i1 += c.code
                        if (i1 < length) {
                            c = s[i1]
                        } else {
                            strings = ss
                            break@l1
                        }
                    } else {
                        ss[i++] = s2
                        i1 += c.code
                        if (i1 < length) {
                            c = s[i1]
                            continue@l1
                        }
                        s = ""
                        length = "".length
                        c = '\u0007'
                        i1 = -1
                    }
                    i2 = 31
                    i1++
                    s1 = s.substring(
                        i1,
                        i1 + c.code
                    )
                    i3 = 0
                }
            }
        }

        /**
         * A single-character input has that character XOR-ed with 12. Longer input is returned as
         * its plain char array.
         */
        private fun toXorChars(s: String): CharArray {
            val cs = s.toCharArray()
            if (cs.size < 2) {
                cs[0] = (cs[0].code xor 12).toChar()
            }
            return cs
        }

        /**
         * The array is changed in place. Each character is XOR-ed with i xor a key chosen by its
         * index mod 7; for example, index 8 gives 8 % 7 = 1, so its key is 91. The result is then
         * interned.
         */
        private fun unscramble(i: Int, cs: CharArray): String {
            var length = cs.size
            val cs1 = cs
            val i1 = i
            var i2 = 0
            while (true) {
                val i3 = length
                val cs2 = cs1
                val i4 = i1
                length = i3
                if (i3 <= i2) {
                    return String(cs1).intern()
                }
                val cs3 = cs1
                val i5 = i1
                val i6 = i2
                val c = cs3[i6]
                val i7: Int
                i7 = when (i2 % 7) {
                    0 -> 75
                    1 -> 91
                    2 -> 37
                    3 -> 119
                    4 -> 53
                    5 -> 29
                    else -> 12
                }
                cs3[i6] = (c.code xor (i5 xor i7)).toChar()
                i2++
            }
        }
    }
}
