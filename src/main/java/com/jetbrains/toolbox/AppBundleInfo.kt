/*
 * Holds five text fields that describe an application bundle and gives them value semantics.
 * equals and hashCode both use all five fields, so equal instances hash alike. toString places a
 * label from a companion string table before each field. The companion's init block builds that
 * table once and assigns it last, so it is filled before any toString call can read it.
 */
package com.jetbrains.toolbox

class AppBundleInfo(
    val bundleName: String,
    val bundleIdentifier: String,
    val version: String,
    val targetLocation: String,
    val iconFilePath: String) {
    override fun toString(): String {
        // The labels come from table slots 9, 7, 5, 3 and 2, in that order, each just before the
        // field it introduces.
        return "${strings[9]}${bundleName}${strings[7]}${bundleIdentifier}${strings[5]}${version}${strings[3]}${targetLocation}${strings[2]}${iconFilePath}"
    }

    override fun hashCode(): Int {
        // Folds the fields from left to right as h = h * 31 + next. Int arithmetic wraps on
        // overflow instead of failing.
        return ((((((bundleName.hashCode() * 31) + bundleIdentifier.hashCode()) * 31) + version.hashCode()) * 31) + targetLocation.hashCode()) * 31 + iconFilePath.hashCode()
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is AppBundleInfo) return false
        // Compares the same five fields that hashCode uses, with structural String equality, which
        // keeps the equals and hashCode contract.
        return bundleName == other.bundleName && bundleIdentifier == other.bundleIdentifier && version == other.version && targetLocation == other.targetLocation && iconFilePath == other.iconFilePath
    }

    companion object {
        private val strings: Array<String?>

        // Decodes the obfuscated string table, which is stored in two length-prefixed parts.
        init {
            val decoded = arrayOfNulls<String>(10)
            var count = 0
            var data = ""
            var length = "".length
            var chunkLength = 7
            var key = 19
            var index = -1
            var secondPart = false
            // Each chunk comes after its length character. The index steps past that character,
            // the chunk is cut and decoded, and the character after the chunk gives the next
            // length. When the first part runs out, the second part is loaded with its own key and
            // first length, and the loop ends after that part. Entries fill decoded in order, so
            // the two parts together must supply at most ten.
            if (data.isEmpty()) placeholderStrings(10).copyInto(decoded) else while (true) {
                index++
                decoded[count++] = decode(key, toChars(data.substring(index, index + chunkLength)))
                index += chunkLength
                if (index < length) {
                    chunkLength = data[index].code
                    continue
                }
                if (secondPart) {
                    break
                }
                secondPart = true
                data = ""
                length = "".length
                chunkLength = 12
                key = 89
                index = -1
            }
            strings = decoded
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x34).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask repeats every seven characters and is XORed with the key. For example,
                // character 8 with key 19 uses mask 5, and 19 xor 5 = 22 is the value applied.
                val mask = when (i % 7) {
                    0 -> 21
                    1 -> 5
                    2 -> 127
                    3 -> 43
                    4 -> 87
                    5 -> 28
                    else -> 52
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // intern returns the JVM's canonical instance for equal text.
            return String(chars).intern()
        }
    }

}
