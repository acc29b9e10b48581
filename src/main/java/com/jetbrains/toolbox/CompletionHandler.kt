/*
 * Takes a possibly null snapshot. A non-null one is passed with the stored filter to the callback;
 * a null one only logs errorText. The filter is finished after either branch.
 */
package com.jetbrains.toolbox

internal class CompletionHandler(private val toolbox: ToolboxContext, private val callback: Function2<EntrySnapshot, FeedFilter, Unit>, private val completion: FeedFilter) : Function1<EntrySnapshot?, Unit> {

    override fun invoke(snapshot: EntrySnapshot?) {
        handleResult(snapshot)
    }

    fun handleResult(snapshot: EntrySnapshot?) {
        val states = AppInfo.states
        if (snapshot != null) {
            callback.invoke(snapshot, completion)
            // The elvis right side runs only when states is null, so errorText is also logged
            // after a successful callback in that case.
            states?: toolbox.logSink.debug(errorText)
        } else {
            toolbox.logSink.debug(errorText)
        }
        // This is skipped if the callback throws.
        completion.finish()
    }

    companion object {

        /**
         * Decoded once, when the companion object initialises, with key 50.
         */
        private val errorText = decode(50, mask(""))

        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 0x28).toChar()
            }
            return chars
        }

        // Decodes a protected string with a position dependent key.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val shift = when (i % 7) {
                    0 -> 115
                    1 -> 51
                    2 -> 111
                    3 -> 86
                    4 -> 86
                    5 -> 77
                    else -> 40
                }
                chars[i] = (chars[i].code xor (key xor shift)).toChar()
            }
            return String(chars).intern()
        }

    }
}
