/*
 * Reads product details from a Jackson ObjectNode, using keys drawn from an 11-entry string table.
 * Most getters turn the node into text through getStringOrDefault(""), so a missing value gives
 * "". getUpdateChannel returns null for a missing key instead. The file getters go through
 * resolveFile, which looks in a nested object under basePath and returns null when the path is
 * empty. getChildren wraps each array element in a ScanConfig.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

class ProductDescriptor(private val source: ObjectNode) {
    /**
     * Key of the nested object that holds the named paths read by resolveFile.
     */
    private val basePath = STRINGS[2]

    fun getCurrentLanguage(): String = source.get(STRINGS[8]).getStringOrDefault("")

    fun getVersion(): String = source.get(STRINGS[5]).getStringOrDefault("")

    // The text of the tool's default options file (BackupManager writes and syncs it, ToolboxUpdater reads its first line)
    val label: String get() = source.get(STRINGS[1]).getStringOrDefault("")

    // The tool's config folder, as its feed entry names it; "" when it names none
    fun getConfigPath(): String = source.get(STRINGS[10]).getStringOrDefault("")

    fun getInstallIds(): List<String> = source.get(STRINGS[9]).asArray().map { json -> json.getString() }

    fun getLocale(): String = source.get(STRINGS[4]).getStringOrDefault("")

    /**
     * Jackson's get returns null for an absent key, and the safe call passes that null through. A
     * present node of any type gives its asText().
     */
    fun getUpdateChannel(): String? = source.get(STRINGS[3])?.asText()

    fun getChildren(): List<ScanConfig> =
        source.get(STRINGS[7]).asArray().map { json -> ScanConfig(json.asObjectOrEmpty()) }

    fun resolveFile(name: String): File? {
        // The path is found in two steps: first the nested object, then the entry for name inside
        // it. The value is then normalised, and only a non-empty result becomes a File.
        val pathName = source.get(basePath).asObject().get(name).getString().normalizeText()
        return if (pathName.isNotEmpty()) File(pathName) else null
    }

    fun getDataDir(): File? {
        // The data and cache dirs differ only in which table key they pass to resolveFile.
        return resolveFile(STRINGS[6])
    }

    fun getCacheDir(): File? {
        return resolveFile(STRINGS[0])
    }

    private companion object {
        private val STRINGS: Array<String> = decodeTable()

        // Builds the string table from two encoded sources made of length-prefixed chunks.
        private fun decodeTable(): Array<String> {
            val strings = arrayOfNulls<String>(11)
            var count = 0
            var source = ""
            var chunkLength = 17
            var key = 115
            var index = -1
            var lastPart = false
            if (source.isEmpty()) return placeholderStrings(11)
            // Decodes the first source with key 115 and a first chunk of 17 chars. It then
            // switches to the second source with key 88 and a first chunk of 22, filling the 11
            // slots in order.
            while (true) {
                index++
                strings[count++] = decode(key, toChars(source.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < source.length) {
                    chunkLength = source[index].code
                    continue
                }
                if (lastPart) break
                lastPart = true
                source = ""
                chunkLength = 22
                key = 88
                index = -1
            }
            @Suppress("UNCHECKED_CAST")
            return strings as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x1b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 71
                    1 -> 18
                    2 -> 90
                    3 -> 15
                    4 -> 71
                    5 -> 56
                    else -> 27
                }
                // Each char is XORed with the active key combined with a salt chosen by the index
                // modulo 7.
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }
}
