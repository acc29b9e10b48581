/*
 * Gathers AppInfo entries for the tool's selected item from three sources: input entries whose
 * configuration and numeric title match a scanned instance, entries built from named files found
 * in matching instance folders, and one entry derived from the selected raw state.
 * collectArtifacts drives the flow. It reads the wave from the selected item's label and the
 * configuration name from the config, then hands file lookup to addMatchingFiles, which builds
 * each entry through buildFileEntry. Keys and messages come from the companion's string table,
 * which is filled once when the companion initializes. The private constructor leaves the shared
 * instance as the only object.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.BooleanNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.databind.node.TextNode
import java.io.File
import org.tinylog.kotlin.Logger

class ArtifactCollector private constructor() {
    /**
     * Builds an AppInfo whose tags hold the version, the label, the file name, the hive argument
     * under three separate keys, the file contents as a data URL and a nested section object
     * naming the file. The entry's location is the file's parent directory.
     */
    private fun buildFileEntry(file: File, version: String, label: String, hive: String): AppInfo {
        val tags = newObject()
        tags.set<JsonNode>(strings[14], TextNode.valueOf(version))
        tags.set<JsonNode>(strings[15], TextNode.valueOf(label))
        tags.set<JsonNode>(strings[9], TextNode.valueOf(file.name))
        tags.set<JsonNode>(strings[44], TextNode.valueOf(hive))
        tags.set<JsonNode>(strings[3], TextNode.valueOf(hive))
        tags.set<JsonNode>(strings[49], TextNode.valueOf(hive))
        tags.set<JsonNode>(strings[39], TextNode.valueOf(encodeAsDataUrl(file)))
        val section = newObject()
        section.set<JsonNode>(strings[47], TextNode.valueOf(strings[1]))
        section.set<JsonNode>(strings[6], TextNode.valueOf(file.name))
        tags.set<JsonNode>(strings[23], section)
        return AppInfo.create(tags, file.parent, strings[8], null)
    }

    /**
     * Each instance whose short name, wave and hive all equal the arguments has every listed file
     * name checked under its path, and files that don't exist are skipped. The short name, not the
     * instance's hive, is passed on as buildFileEntry's hive value.
     */
    private fun addMatchingFiles(
        list: List<VsInstance>,
        wave: Int,
        hive: String,
        shortName: String,
        fileNames: List<String>,
        item: FeedItem2,
        result: MutableList<AppInfo>
    ) {
        val states = AppInfo.states
        for (instance in list) {
            if (instance.shortName == shortName && instance.wave == wave && instance.hive == hive) {
                for (fileName in fileNames) {
                    val file = childFile(instance.path, fileName)
                    if (file.exists()) {
                        result.add(buildFileEntry(file, item.version, item.label, shortName))
                    }
                    if (states == null) {
                        break
                    }
                }
                // Runs once per matching instance after its files are checked, whether or not any
                // file was found.
                Logger.warn(strings[7] + shortName + strings[42] + wave + strings[19] + hive + strings[36] + instance.path + strings[21] + fileNames.joinToString() + strings[28])
            }
            if (states == null) {
                break
            }
        }
    }

    /**
     * Returns an empty list when the selected raw state has no license, when the wave can't be
     * parsed, or when the config holds no configuration name.
     */
    fun collectArtifacts(list: List<AppInfo>, tool: ToolItem): List<AppInfo> {
        val states = AppInfo.states
        if (tool.getSelected().rawState.license == null) {
            return emptyList()
        }
        // The wave is the first element of the label split with no delimiters. If that fails
        // toIntOrNull, for example a label such as "beta", the method returns early.
        val wave = tool.getSelectedItem().label.split(*charArrayOf()).first().toIntOrNull() ?: return emptyList()
        val configurationName = extractString(tool.getConfig()) ?: return emptyList()
        val instances = ToolEntryScanner.entries
        val result: MutableList<AppInfo> = ArrayList()
        for (holder in list) {
            // Keeps an input entry only when its title's first element parses as an Int n and a
            // scanned instance has the prefixed short name for n, the computed hive and the same
            // wave.
            if (CompanionHolder.instance.isManagedPath(holder.name) && CompanionHolder.instance.getConfigurationName(holder) == configurationName) {
                val titleNumber = holder.title.split(*charArrayOf()).first().toIntOrNull()
                if (titleNumber != null) {
                    val prefix = CompanionHolder.instance.getInstanceId(holder)
                    // Instances with a prefix live in a hive named "_<prefix><id>"
                    val hive = if (prefix != null) "_$prefix$configurationName" else configurationName
                    if (instances.any { it.shortName == strings[38] + titleNumber && it.hive == hive && it.wave == wave }) {
                        result.add(holder)
                    }
                }
            }
            if (states == null) {
                break
            }
        }
        // Four fixed short-name and file-name groups are looked up in the unprefixed hive. Their
        // entries come after the kept input entries, and the raw-state entry comes last.
        addMatchingFiles(instances, wave, configurationName, strings[22], listOf(strings[43]), tool.getSelectedItem(), result)
        addMatchingFiles(instances, wave, configurationName, strings[20], listOf(strings[46], strings[17]), tool.getSelectedItem(), result)
        addMatchingFiles(instances, wave, configurationName, strings[34], listOf(strings[25]), tool.getSelectedItem(), result)
        addMatchingFiles(instances, wave, configurationName, strings[37], listOf(strings[5]), tool.getSelectedItem(), result)
        // Derives a node from the selected raw state through withHash(true), sets two top-level
        // fields and writes the prefixed configuration name into a nested object. If createValid
        // returns null, nothing is added.
        val node = tool.getSelected().rawState.withHash(true)
        node.set<JsonNode>(strings[33], BooleanNode.valueOf(true))
        node.set<JsonNode>(strings[31], TextNode.valueOf(strings[18]))
        asObject(node.get(strings[29])).set<JsonNode>(strings[30], TextNode.valueOf(strings[16] + configurationName))
        AppInfo.createValid(FeedItem2(node))?.let { result.add(it) }
        // When the config flag reads true, every entry is replaced by its withFlag(true) form in
        // the same order.
        if (readBoolean(tool.getConfig().get(strings[45]))) {
            val flagged = ArrayList<AppInfo>(result.size)
            for (entry in result) {
                flagged.add(entry.withFlag(true))
                if (states == null) {
                    break
                }
            }
            return flagged
        }
        return result
    }

    /**
     * Reads a two-step path from the config. It returns null when the path is missing or holds a
     * non-text value, such as a number.
     */
    fun extractString(config: ObjectNode): String? {
        val jsonNode = getPath(config, strings[24], strings[32])
        if (jsonNode != null && jsonNode.isTextual) {
            return getString(jsonNode)
        }
        return null
    }

    /**
     * Returns the single file that SuffixFilter accepts. It throws IllegalStateException when
     * listFiles returns null, for example on a path that isn't a directory, when nothing matches,
     * or when several files match, naming them all.
     */
    fun findSingleFile(file: File): File {
        val fileArray = file.listFiles(SuffixFilter) ?: throw IllegalStateException(strings[35] + file)
        if (fileArray.isEmpty()) {
            throw IllegalStateException(strings[11] + file)
        }
        if (fileArray.size > 1) {
            throw IllegalStateException(
                strings[2] + file + strings[41] + fileArray.joinToString(transform = FileNameMapper)
            )
        }
        return fileArray.first()
    }

    /**
     * Builds a new list in which each line has every occurrence of one table string replaced; the
     * input list isn't modified.
     */
    fun replaceAll(
        list: List<String>,
        replacement: String
    ): List<String> {
        val states = AppInfo.states
        val result = ArrayList<String>(list.size)
        for (line in list) {
            result.add(line.replace(strings[4], replacement))
            if (states == null) {
                break
            }
        }
        return result
    }

    companion object {
        /**
         * Fifty positional keys and messages, filled once during companion initialization.
         */
        private val strings: Array<String>

        // Decodes the packed string table
        init {
            val values = arrayOfNulls<String>(50)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\u0011'.code
            var index = -1
            var key = 24
            var lastPart = false
            // Empty data fills the slots from placeholderStrings. Otherwise the first chunk's
            // length is preset and each later length is the char just after the previous chunk.
            // When the first data runs out, one more pass runs with its own data, length and key,
            // then the loop stops.
            if (data.isEmpty()) placeholderStrings(50).copyInto(values) else while (true) {
                index++
                values[count++] = decrypt(key, toChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = data.length
                chunkLength = '\u0010'.code
                index = -1
                key = 106
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            strings = values as Array<String>
        }

        val instance: ArtifactCollector = ArtifactCollector()

        /**
         * A one-char chunk has that char XORed with an extra constant; longer chunks pass through
         * unchanged.
         */
        private fun toChars(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x33).toChar()
            }
            return chars
        }

        /**
         * XORs each char with the key combined with a mask that cycles by index mod 7. At index 8,
         * 8 % 7 = 1 selects mask 25, so the char is XORed with key xor 25. Interning makes equal
         * results share one instance.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 83
                    1 -> 25
                    2 -> 97
                    3 -> 93
                    4 -> 119
                    5 -> 26
                    else -> 51
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
