/*
 * Defines the name-based filter contract plus three helpers that apply it to lists of AppInfo,
 * FeedItem2 and PatchItem. Subclasses supply only accepts. Each helper reads every item's name,
 * asks accepts, and copies the accepted items into a new ArrayList in input order, leaving the
 * input list unchanged. An empty input yields an empty list.
 */
package com.jetbrains.toolbox

import org.jetbrains.annotations.NotNull

abstract class EntryFilter {
    /**
     * Returning true keeps the entry; each list helper calls this exactly once per item.
     */
    @NotNull abstract fun accepts(@NotNull name: String): Boolean

    private fun acceptsTarget(@NotNull target: AppInfo): Boolean {
        return accepts(target.name)
    }

    private fun acceptsInfo(@NotNull info: FeedItem2): Boolean {
        return accepts(info.name)
    }

    private fun acceptsEntry(@NotNull entry: PatchItem): Boolean {
        return accepts(entry.getName())
    }

    /**
     * Duplicate targets are judged independently, so equal names are all kept or all dropped
     * together.
     */
    @NotNull fun filterTargets(@NotNull targets: List<AppInfo>): List<AppInfo> {
        val result: ArrayList<AppInfo> = ArrayList()

        for (next in targets) {
            if (acceptsTarget(next)) {
                result.add(next)
            }
        }

        return result
    }

    @NotNull fun filterInfos(@NotNull infos: List<FeedItem2>): List<FeedItem2> {
        val result: ArrayList<FeedItem2> = ArrayList()

        for (next in infos) {
            if (acceptsInfo(next)) {
                result.add(next)
            }
        }

        return result
    }

    /**
     * PatchItem exposes its name through getName() rather than a name property, and that call is
     * the only difference between acceptsEntry and the other two adapters.
     */
    @NotNull fun filterEntries(@NotNull entries: List<PatchItem>): List<PatchItem> {
        val result: ArrayList<PatchItem> = ArrayList()

        for (next in entries) {
            if (acceptsEntry(next)) {
                result.add(next)
            }
        }

        return result
    }

    companion object {
        private val paramNames: Array<String>

        init {
            // Decodes the obfuscated string table.
            val strings = arrayOfNulls<String>(2)
            var index = 0
            val source = ""
            val length = "".length
            var chunk = 4
            var offset = -1
            // The table uses the same chunk layout as the other filters here, with a first chunk
            // of 4 chars and key 114; when source is empty, two placeholder strings are copied in
            // instead.
            if (source.isEmpty()) placeholderStrings(2).copyInto(strings) else while (true) {
                offset++
                strings[index++] = decryptString(114, toXorChars(source.substring(offset, offset + chunk)))
                offset += chunk
                if (offset >= length) {
                    break
                }
                chunk = source[offset].code
            }
            paramNames = strings as Array<String>
        }

        private fun toXorChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x50).toChar()
            }
            return chars
        }

        /**
         * The mask cycles every 7 positions and is combined with key before each char is XORed;
         * the result is interned.
         */
        private fun decryptString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 14
                    1 -> 16
                    2 -> 111
                    3 -> 107
                    4 -> 116
                    5 -> 58
                    else -> 80
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
