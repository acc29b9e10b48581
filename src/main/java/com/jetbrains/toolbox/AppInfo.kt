/*
 * Wraps an AppInfo2 record and reads each install field by key from the JSON snapshot that
 * withHash returns, with key names taken from a string table built once in the companion. Edits go
 * through transform, which passes the snapshot to a callback and wraps any returned node in a new
 * AppInfo, so an instance never changes. localInfo turns the install location into a
 * ChannelDirectory.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File

/**
 * Immutable app install details, backed by an immutable [data].
 *
 * @see AppInfo2
 */
class AppInfo internal constructor(private val data: AppInfo2) {
    companion object EntryFactory : com.jetbrains.toolbox.EntryFactory() {
        /**
         * copyInto returns its destination, so this starts as a two-slot array of nulls; equals
         * compares records only while this reference is non-null.
         */
        var states: Array<AppInfo2?>? =  emptyArray<AppInfo2?>().copyInto(arrayOfNulls<AppInfo2>(2))

        private val strings = decodeStrings()

        val comparator: Comparator<AppInfo> = EntryComparator

        // Decodes the string table, packed as length-prefixed chunks after a first fixed-length one
        private fun decodeStrings(): Array<String> {
            val result = ArrayList<String>(16)
            // Each triple holds a packed text, the length of its first chunk and the XOR key for
            // its chunks; an empty packed text makes the method return placeholderStrings(16) at
            // once and drop anything decoded before.
            for ((packed, firstLength, key) in listOf(Triple("", 2, 23), Triple("", 5, 2))) {
                var length = firstLength
                var start = 0
                if (packed.isEmpty()) return placeholderStrings(16)
                while (true) {
                    result += decodeChunk(key, packed.substring(start, start + length))
                    start += length
                    if (start >= packed.length) break
                    // The character after each chunk gives the next chunk's length as its code:
                    // with firstLength 2, chunk one is chars 0–1, char 2 gives length n, and chunk
                    // two is chars 3 to 2+n.
                    length = packed[start].toInt()
                    start++
                }
            }
            return result.toTypedArray()
        }

        private fun decodeChunk(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) chars[0] = (chars[0].toInt() xor 7).toChar()
            for (i in chars.indices) {
                // The salt cycles by position, so index 8 uses the same salt as index 1.
                val salt = when (i % 7) {
                    0 -> 53
                    1 -> 54
                    2 -> 71
                    3 -> 22
                    4 -> 124
                    5 -> 24
                    else -> 7
                }
                chars[i] = (chars[i].toInt() xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    val name get() = data.name
    val title get() = data.label
    val location get() = data.withHash().get(strings[6]).getString("")

    val directory get() = File(data.withHash().get(strings[5]).getString(""))

    fun resolveFile(dir: String? = null): File =
        EntryFactory.resolveFile(File(dir ?: location))

    val build: String? get() = data.withHash().get(strings[3]).getString("").ifEmpty { null }
    val flag get() = data.withHash().get(strings[12])?.getBoolean()

    val localInfo: ChannelDirectory
        get() = if (isPinned) ChannelDirectory(true, File(location), name, applicationType)
        else ChannelDirectory(false, File(location).parentFile, name, applicationType)

    val applicationType get() =
        data.withHash().get(strings[9]).getString()

    val isPinned get() = data.withHash().get(strings[10]).getBoolean(false)
    val isValid get() = permissions.check(this)
    private val permissions get() = InstallPermissions
    val isUnpinned get() = !isPinned
    /**
     * An empty type or location counts as incomplete even when the record itself is valid.
     */
    val isComplete get() = applicationType != "" && location != "" && data.isValid
    fun describe() = "${strings[13]}$applicationType${strings[0]}${data.digest}}"

    val rawState get() = data
    fun getSnapshot(verify: Boolean = false) = data.withHash(verify)

    fun transform(change: (ObjectNode) -> ObjectNode?): AppInfo? =
        change(getSnapshot())?.let { AppInfo(AppInfo2(it)) }

    fun withFlag(newValue: Boolean) = transform(FlagSetter2(newValue))!!

    fun matches(snapshot: ObjectNode) = location == snapshot.get(strings[8]).getString()

    fun isSameLocation(other: AppInfo): Boolean =
         location == other.location

    override fun equals(other: Any?): Boolean {
        val currentStates = states
        if (this === other) return true
        // otherClass is null for a null argument or while states is null, which makes every
        // non-identical comparison false.
        val otherClass = if (other != null && currentStates != null) other.javaClass else null
        if (javaClass != otherClass) return false

        other as AppInfo

        if (data != other.data) return false

        return true
    }

    override fun hashCode() = data.hashCode()
    override fun toString() = strings[7] + "$name $title $location"
}

/** Whether this process may read and write an install's folder. */
internal object InstallPermissions {
    /**
     * Both checks run on the location path as given, so a missing path yields false.
     */
    fun check(app: AppInfo) = File(app.location).let { it.canRead() && it.canWrite() }
}
