package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

class ProjectLoadAction(
    private val context: ToolboxContext,
    private val item: AppInfo
) : () -> Unit {
    override fun invoke() {
        loadProject()
    }

    fun loadProject() {
        val session = context.installManager.createSession(item)
        try {
            session.launch()
            Logger.info("${messages[0]}$item")
        } catch (e: Throwable) {
            Logger.warn(e, "${messages[4]}$item${messages[3]}${e.message}")
            context.logSink.showError("${messages[2]}${item.rawState.displayTitle}${messages[1]}${e.message}")
        }
    }

    companion object {
        private val messages: Array<String>
        init {
            val decoded = Array(5) { "" }
            val next = unpack("", 21, 76, decoded, 0)
            unpack("", 8, 41, decoded, next)
            messages = decoded
        }

        // Entries are packed back to back, each one followed by the length of the next
        private fun unpack(packed: String, firstLength: Int, seed: Int, into: Array<String>, start: Int): Int {
            var index = start
            var chunkLength = firstLength
            var offset = -1
            if (packed.isEmpty()) return placeholderStrings(into.size).copyInto(into).size
            while (true) {
                offset++
                into[index++] = decode(seed, prepare(packed.substring(offset, offset + chunkLength)))
                offset += chunkLength
                if (offset >= packed.length) return index
                chunkLength = packed[offset].code
            }
        }

        private fun prepare(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x43).toChar()
            }
            return chars
        }

        // Each char is XORed with the seed and a key cycling over seven values
        private fun decode(seed: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val key = when (position % 7) {
                    0 -> 49
                    1 -> 88
                    2 -> 119
                    3 -> 5
                    4 -> 122
                    5 -> 101
                    else -> 67
                }
                chars[position] = (chars[position].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

}
