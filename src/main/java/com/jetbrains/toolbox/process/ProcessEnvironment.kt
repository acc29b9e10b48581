/*
 * Builds the environment for a child process on a ProcessBuilder before it starts. On Windows the
 * inherited variables are swapped for the set returned by WindowsIntegration.collectEnvironment,
 * and on Linux saved variables are put back through removeMarked. On every platform one fixed
 * entry and then the caller's params are written last. Log texts and variable names come from a
 * string table that decodeStrings builds once, when the object is first used.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.AppConstants
import com.jetbrains.toolbox.WindowsIntegration
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.placeholderStrings

object ProcessEnvironment {

    private val strings: Array<String> = decodeStrings()

    /**
     * Returns the builder's own environment map, so every change here is what the started process
     * sees. Params are applied last and so override both the platform step and the fixed entry.
     */
    fun prepareEnvironment(builder: ProcessBuilder, params: Map<String, String>): MutableMap<String, String> {
        val environment = builder.environment()
        if (AppConstants.instance.windows) {
            runCatching {
                WindowsIntegration.collectEnvironment()
            }.onFailure {
                // If collection fails, the error is logged and the inherited environment is kept
                // as it is.
                Logger.error(it, "${strings[6]}${it.message}")
            }.onSuccess {
                // The difference is computed before any removal, so the map is not changed while
                // its keys are read; afterwards it holds only keys the collected set also has.
                val keysToRemove = environment.keys - it.keys
                keysToRemove.forEach {
                    environment.remove(it)
                }
                it.forEach { (n, v) ->
                    environment[n] = v
                }
                environment.putAll(it)
            }
        } else if (AppConstants.instance.linux) {
            environment.removeMarked()
        }
        environment[strings[5]] = strings[2]
        environment.putAll(params)
        return environment
    }

    // Variables saved under a prefixed name are put back under their own name, or removed when so marked.
    private fun MutableMap<String, String>.removeMarked() {
        // Iterates over a copy of the keys because entries are removed and added inside the loop.
        keys.toList().forEach { key ->
            if (!key.startsWith(strings[7]))
                return@forEach

            val origin = get(key) ?: ""
            remove(key)
            val originalKey = key.removePrefix(strings[8])

            // This value means the variable had no earlier value, so the unprefixed one is removed
            // rather than restored.
            if (origin == strings[11]) {

                Logger.info("${strings[3]}$originalKey")

                remove(originalKey)
                return@forEach
            }

            Logger.info("${strings[10]}$originalKey${strings[9]}$origin")

            put(originalKey, origin)
        }
    }

    // The string table is packed in two blocks of length-prefixed entries; only the first entry's length is given.
    private fun decodeStrings(): Array<String> {
        val table = ArrayList<String>(13)
        readBlock(table, "", 10, 21)
        readBlock(table, "", 74, 48)
        return table.toTypedArray()
    }

    private fun readBlock(table: MutableList<String>, block: String, key: Int, firstLength: Int) {
        var length = firstLength
        var index = 0
        if (block.isEmpty()) { table.addAll(placeholderStrings(13).drop(table.size)); return }
        while (true) {
            table.add(decode(key, unmask(block.substring(index, index + length))))
            index += length
            if (index >= block.length) return
            // Each later entry is preceded by one char whose code is its length: with firstLength
            // 21, chars 0 to 20 form the first entry, the char at 21 gives the next length and
            // reading resumes at 22.
            length = block[index].code
            index++
        }
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x2a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 7
                1 -> 64
                2 -> 100
                3 -> 61
                4 -> 65
                5 -> 112
                else -> 42
            }
            // Each char is XORed with key xor mask: for key 10 at index 0 that is 10 xor 7 = 13,
            // and at index 8 it is 10 xor 64 = 74.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
