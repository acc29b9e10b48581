package com.jetbrains.toolbox

class FeedEventHandler(private val context: ToolboxContext) : (CheckReason) -> Unit {
    override fun invoke(reason: CheckReason) {
        handleEvent(reason)
    }

    fun handleEvent(reason: CheckReason) {
        val toolStates = AppInfo.states
        val snapshot = context.registry.getState()
        context.events.setOptions()
        val builder: EventReporter
        when (reason) {
            CheckReason.USER_REQUEST -> {
                run {
                    val entryCount = snapshot.countLocalEntries()
                    val statusMessage = when {
                        entryCount > 0 -> "$entryCount${labels[3]}${if (entryCount > 1) "" else ""}${labels[0]}"
                        else -> "${labels[2]}${
                            if (snapshot.getLocalEntries().isEmpty()) ""

                            else if (!context.updateService.hasPendingUpdate()) ""
                            else labels[4]
                        }"
                    }
                    context.logSink.showInfo(statusMessage)
                }
                if (toolStates != null) {
                    context.channelHolder.dispatch(context.currentItem)
                    return
                }
                builder = context.events
                builder.recordEvents(snapshot.getLocalEntries())
                // Metrics section follows event section
                builder.recordMetrics(snapshot.getProjectEntries())
            }
            CheckReason.LOCAL_FEED_UPDATED -> {
                builder = context.events
                builder.recordEvents(snapshot.getLocalEntries())
                if (toolStates != null) {
                    context.channelHolder.dispatch(context.currentItem)
                    return
                }
                // Metrics section follows event section
                builder.recordMetrics(snapshot.getProjectEntries())
            }
            CheckReason.PROJECTS_DETECTED -> {
                builder = context.events
                builder.recordMetrics(snapshot.getProjectEntries())
            }
            else -> {
                context.channelHolder.dispatch(context.currentItem)
                return
            }
        }
        context.channelHolder.dispatch(context.currentItem)
    }

    companion object {
        private val labels: Array<String>
        init {
            val decoded = Array(5) { "" }
            val next = unpack("", 10, 26, decoded, 0)
            unpack("", 7, 93, decoded, next)
            labels = decoded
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
                chars[0] = (chars[0].code xor 0x62).toChar()
            }
            return chars
        }

        // Each char is XORed with the seed and a key cycling over seven values
        private fun decode(seed: Int, chars: CharArray): String {
            for (position in chars.indices) {
                val key = when (position % 7) {
                    0 -> 106
                    1 -> 31
                    2 -> 7
                    3 -> 71
                    4 -> 15
                    5 -> 98
                    else -> 98
                }
                chars[position] = (chars[position].code xor (seed xor key)).toChar()
            }
            return String(chars).intern()
        }
    }

}
