/*
 * Removes one build and then announces the move to a new app. removeBuild runs first, and only on
 * success are the notifier, the listeners, the file store and the event reporter called in turn. A
 * failed removal is logged, shown through logSink and reported with a different event string
 * before returning. On both paths, updateHolder is reset and the tracker is finished on the way
 * out.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Lambda
import org.tinylog.kotlin.Logger

internal class TaskRunner(
    internal val context: ToolboxContext,
    internal val app: AppInfo,
    internal val tracker: ProgressTracker,
    internal val state: UpdateState,
    internal val newApp: AppInfo
) : Lambda<Unit>(0), Function0<Unit> {

    override fun invoke() {
        run()
    }

    fun run() {
        // The outer finally also runs on the early return inside the catch, so updateHolder is
        // reset and tracker.finish is called on every exit from run.
        try {
            try {
                context.removeBuild(app, tracker)
                Logger.debug(strings[6] + app + strings[1])
            } catch (e: Throwable) {
                Logger.warn(strings[4] + app + strings[2] + e.message)
                context.logSink.showError(strings[5] + e.message)
                context.events.reportToolActionWithId(state.getSourceId(), app.rawState.version, newApp.rawState.version, strings[3])
                return
            }
            context.notifier.notifyMoved(app, newApp)
            context.forEachListener(ParamApplier(this))
            // The stored entry is built from the old app's rawState, not newApp's, with null as
            // its third argument.
            context.fileStore.withEntry(state.getSource(), FilteredListWriter(ProductEntry(state.getSource(), app.rawState, null)))
            context.events.reportToolActionWithId(state.getSourceId(), app.rawState.version, newApp.rawState.version, strings[0])
        } finally {
            reset(context.updateHolder)
            tracker.finish()
        }
    }

    companion object {
        private val strings: Array<String>

        // Unpacks the string table: length-prefixed chunks from two packed segments, each decoded with its own key.
        init {
            val ss = arrayOfNulls<String>(7)
            var i = 0
            var s = ""
            var length = s.length
            var c = 9
            var i1 = -1
            var key = 100
            var secondPart = false
            // The first segment starts with a 9-char chunk under key 100, whose index-0 mask is
            // 100 xor 123 = 31. The second segment restarts with 34 chars under key 73, whose
            // index-0 mask is 73 xor 123 = 50.
            if (s.isEmpty()) placeholderStrings(7).copyInto(ss) else while (true) {
                i1++
                ss[i++] = decode(key, xorChars(s.substring(i1, i1 + c)))
                i1 += c
                if (i1 < length) {
                    c = s[i1].toInt()
                    continue
                }
                if (secondPart) {
                    break
                }
                s = ""
                length = s.length
                c = 34
                i1 = -1
                key = 73
                secondPart = true
            }
            strings = ss as Array<String>
        }

        private fun xorChars(s: String): CharArray {
            val c = s.toCharArray()
            if (c.size < 2) {
                c[0] = (c[0].toInt() xor 16).toChar()
            }
            return c
        }

        private fun decode(i: Int, c: CharArray): String {
            var index = 0
            while (index < c.size) {
                val i7 = 16
                val i11 = index
                val s = i11 % 7
                val l = when (s) {
                    0 -> 123
                    1 -> 9
                    2 -> 48
                    3 -> 10
                    4 -> 64
                    5 -> 111
                    else -> i7
                }
                c[index] = (c[index].toInt() xor (i xor l)).toChar()
                index++
            }
            return String(c).intern()
        }
    }
}
