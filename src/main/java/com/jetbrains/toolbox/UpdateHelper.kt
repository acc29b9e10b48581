/*
 * Reads an update manifest and answers version and platform questions using a decoded string
 * table. parseManifest keeps each release whose version list passes hasNewerVersion and maps the
 * release's key to a ValueHolder. matchesPattern then tests a platform name against a package's
 * filters. When AppInfo.states is null, every loop stops after its first element.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ArrayNode
import java.time.Duration

object UpdateHelper {

    private val strings: Array<String> = decodeStrings()

    /**
     * Returns true at the first entry whose version is at or below the current one and that either
     * lacks one key or has another version field at or above the current one. For example, current
     * 2.0 and an entry of 1.5 without that key gives true. An empty array gives false.
     */
    fun hasNewerVersion(additionalVersions: ArrayNode): Boolean {

        val currentVersion = Version(strings[31])

        val states = AppInfo.states

        for (version in additionalVersions) {
            val ver = Version(getString(asObject(version).get(strings[35])))

            if (currentVersion >= ver || states == null) {
                val versionObject = asObject(version)
                if (!versionObject.has(strings[11]) || Version(
                        getString(
                            asObject(version).get(strings[30])
                        )
                    ) >= currentVersion || states == null
                )
                    return true
            }

            if (states == null)
                break
        }

        return false
    }

    /**
     * Each release adds at most one entry, and a later release with the same key overwrites an
     * earlier one.
     */
    fun parseManifest(contents: ByteArray): Map<String, ValueHolder> {

        val states = AppInfo.states
        val root = parseFromBytes(contents, strings[43])

        val manifest = mutableMapOf<String, ValueHolder>()
        for (release in asArray(root.get(strings[12]))) {

            val releaseObject = asObject(release)
            val platformsAndPackages = asArray(releaseObject.get(strings[0]))
            if (hasNewerVersion(platformsAndPackages) || states == null)
                manifest[getString(releaseObject.get(strings[3]))] =
                    ValueHolder(asObject(releaseObject.get(strings[17])))

            if (states == null)
                break
        }

        return manifest
    }

    /**
     * Two platform names and an empty filter set match at once. Otherwise each filter is tried as
     * an exact name, an alias, a list, a named set or a pattern.
     */
    fun matchesPattern(pkg: ValueHolder, platformName: String): Boolean {

        val states = AppInfo.states

        if (platformName == strings[13] || platformName == strings[15])
            return true

        val filtersNode = pkg.target.get(strings[18])

        val filterSet = asArray(filtersNode)
        if (isNullOrEmpty(filterSet))
            return true

        for (included in filterSet) {

            val filter = getString(included)

            if (platformName == filter)
                return true

            // An alias returns its own result straight away, so later filters are never tried even
            // when that result is false.
            if (filter == strings[23])
                return (platformName == strings[28] || platformName == strings[16])

            if (filter == strings[24])
                return (platformName == strings[14] || platformName == strings[20])

            if (filter.startsWith(strings[6])) {
                // a list that was checked to the end finishes this filter
                var listExhausted = true
                for (platform in filter.substring(6, filter.length - 1).split("")) {
                    if (platformName == platform)
                        return true

                    if (states == null) {
                        listExhausted = false
                        break
                    }
                }
                if (listExhausted) {
                    if (states == null)
                        break
                    continue
                }
            }

            // Filters without a certain substring name a set that is read from one of two package
            // sub-objects after stripping a prefix. Any other plain filter yields an empty set.
            val includeSets = when {
                !filter.contains(strings[39]) -> {
                    when {
                        filter.startsWith(strings[22]) -> asArray(
                            asObject(
                                pkg.target.get(
                                    strings[26]
                                )
                            ).get(filter.drop(5))
                        )
                        filter.startsWith(strings[7]) -> asArray(
                            asObject(
                                pkg.target.get(
                                    strings[19]
                                )
                            ).get(filter.substring(6, filter.length - 1))
                        )
                        else -> jsonArrayOf()
                    }
                }

                // A failed pattern match yields null, so no set is scanned and the loop moves on
                // to the next filter.
                platformName.matches(Regex(filter.replace(strings[40], strings[21]))) -> return true
                else -> null
            }

            if (includeSets != null) {
                for (include in includeSets) {
                    if (platformName == getString(include))
                        return true

                    // Set members can be patterns too, and they use a different replacement entry
                    // than filters do.
                    if (getString(include).contains(strings[40])) {
                        if (platformName.matches(Regex(getString(include).replace(strings[40], strings[10]))))
                            return true
                    }

                    if (states == null) break
                }
            }

            if (states == null)
                break
        }

        return false
    }

    /**
     * The buckets are checked in order. For example, 3 hours is 180 minutes, which is not under
     * 10, and 3 is under 6 hours, so the result is strings[9]. 8 hours falls to the zero-days
     * case.
     */
    fun formatDuration(duration: Duration): String {
        return when {
            duration.toMinutes() == 0L -> strings[25]
            duration.toMinutes() < 10L -> strings[33]
            duration.toHours() < 6L -> strings[9]
            duration.toDays() == 0L -> strings[8]
            duration.toDays() < 7L -> strings[29]
            else -> strings[41]
        }
    }

    fun formatNumber(number: Double): String = strings[38].format(number)

    // Builds the string table from two length-prefixed, XOR-encoded blocks
    private fun decodeStrings(): Array<String> {
        val table = arrayOfNulls<String>(44)
        // Continues from the first block's count so that both blocks share one table.
        val count = decodeBlock("", 6, 23, table, 0)
        decodeBlock("", 50, 18, table, count)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    /**
     * Each chunk after the first is preceded by a char whose code gives its length. The returned
     * count is the next free table slot.
     */
    private fun decodeBlock(data: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
        var count = start
        var chunkLength = firstLength
        var index = -1
        if (data.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
        while (true) {
            index++
            table[count++] = decode(key, data.substring(index, index + chunkLength))
            index += chunkLength
            if (index >= data.length)
                return count
            chunkLength = data[index].code
        }
    }

    private fun decode(key: Int, text: String): String {
        val chars = text.toCharArray()
        if (chars.size < 2)
            chars[0] = (chars[0].code xor 0x56).toChar()
        // Position i % 7 selects the mask, and each char is xored with key xor that mask.
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 110
                1 -> 43
                2 -> 76
                3 -> 19
                4 -> 63
                5 -> 26
                else -> 86
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
