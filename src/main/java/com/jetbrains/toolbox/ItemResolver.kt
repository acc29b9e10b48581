/*
 * Updates a local entry named in an ObjectNode request. execute looks the entry up in the
 * registry's current state and builds a target with the flag true. It registers a product task
 * bound to the given filter and passes entry, target and handle to performUpdate. Each failed step
 * shows an error through logSink and stops. Unlike ItemLauncher, this method neither refreshes the
 * install manager nor finishes the handle itself.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger

internal class ItemResolver(private val context: ToolboxContext, private val request: ObjectNode) : Function2<EntrySnapshot, FeedFilter, Unit> {
    override fun invoke(snapshot: EntrySnapshot, filter: FeedFilter) = execute(snapshot, filter)

    fun execute(snapshot: EntrySnapshot, filter: FeedFilter) {
        // The entry comes from the registry's state; the snapshot parameter is not read.
        val state = context.registry.getState()
        val item = state.findLocalEntry(request)
        if (item == null) {
            context.logSink.showError(strings[1])
        } else {
            Logger.info(StringBuilder().append(strings[3]).append(item.getSelected().describe()).toString())
            // The first argument is true here, while ItemLauncher passes false.
            val target = item.createTarget(true, context.installManager)
            if (target == null) {
                context.logSink.showError(strings[4])
            } else {
                val selected = item.getSelected()
                val handle = context.tasks.registerProduct(selected, filter)
                // No handle means the task could not be registered. The message is built from the
                // product's display name and ConstantHolder's text, then logged and shown.
                if (handle == null) {
                    val productText = target.getProduct().displayName
                    val message = StringBuilder().append(strings[2]).append(productText).append(strings[6]).append(ConstantHolder.getText()).toString()
                    Logger.error(message)
                    context.logSink.showError(message)
                } else {
                    // This uses performUpdate's four-argument form with false; BatchProcessor adds
                    // a fifth argument of true.
                    context.performUpdate(item, target, handle, false)
                }
            }
        }
    }
    companion object {
        private val strings: Array<String> = decodeStrings()

        // Decodes the obfuscated string table used by this class.
        private fun decodeStrings(): Array<String> {
            val result = Array(7) { "" }
            var index = 0
            var data = ""
            var pos = -1
            var length = data.length
            var chunkLength = 8
            // With no data, placeholderStrings fills the seven entries instead.
            if (data.isEmpty()) return placeholderStrings(7)
            outer@ while (true) {
                var key = 98
                pos++
                var chunk = data.substring(pos, pos + chunkLength)
                var stage = -1
                while (true) {
                    val decoded = decodeString(key, xorChars(chunk))
                    if (stage == 0) {
                        result[index++] = decoded
                        pos += chunkLength
                        if (pos >= length) break@outer
                        chunkLength = data[pos].code
                    } else {
                        result[index++] = decoded
                        pos += chunkLength
                        if (pos < length) {
                            chunkLength = data[pos].code
                            continue@outer
                        }
                        // After the first run, decoding moves to a second run with starting length
                        // 5 and key 105, ending at that run's last chunk.
                        data = ""
                        length = data.length
                        chunkLength = 5
                        pos = -1
                    }
                    key = 105
                    pos++
                    chunk = data.substring(pos, pos + chunkLength)
                    stage = 0
                }
            }
            return result
        }
        private fun xorChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                // Only one-character chunks get this extra XOR with 53.
                chars[0] = (chars[0].code xor 53).toChar()
            }
            return chars
        }
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var pos = 0
            while (true) {
                if (length <= pos) return String(chars).intern()
                val mask = when (pos % 7) {
                    0 -> 58
                    1 -> 111
                    2 -> 98
                    3 -> 66
                    4 -> 126
                    5 -> 100
                    else -> 53
                }
                chars[pos] = (chars[pos].code xor (key xor mask)).toChar()
                pos++
            }
        }
    }
}
