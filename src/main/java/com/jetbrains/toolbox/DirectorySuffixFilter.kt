package com.jetbrains.toolbox

import java.io.File
import java.io.FilenameFilter

/**
 * Accepts names that match a fixed string when the parent is a directory.
 */
internal object DirectorySuffixFilter : FilenameFilter {
    override fun accept(parent: File, s: String): Boolean {
        return s.startsWith(strings[1]) && parent.isDirectory
    }

    private val strings: Array<String>

    init {
        @Suppress("SameParameterValue") val xorKeyChars: (String) -> CharArray = {
            val chars = it.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x32).toChar()
            }
            chars
        }
        @Suppress("SameParameterValue") val decodeString: (Int, CharArray) -> String = { key, chars ->
            val l = chars.size
            var i = 0
            loop@ while (true) {
                if (l <= i) {
                    break@loop
                }
                when (i % 7) {
                    0 -> {
                        chars[i] = (chars[i].code xor key xor 2).toChar()
                    }
                    1 -> {
                        chars[i] = (chars[i].code xor key xor 92).toChar()
                    }
                    2 -> {
                        chars[i] = (chars[i].code xor key xor 37).toChar()
                    }
                    3 -> {
                        chars[i] = (chars[i].code xor key xor 17).toChar()
                    }
                    4 -> {
                        chars[i] = (chars[i].code xor key xor 92).toChar()
                    }
                    5 -> {
                        chars[i] = (chars[i].code xor key xor 81).toChar()
                    }
                    else -> {
                        chars[i] = (chars[i].code xor key xor 50).toChar()
                    }
                }
                i++
            }
            String(chars).intern()
        }
        val strings = Array(3) { "" }
        run {
            var fieldSize = 0
            var i = -1
            var properties: String = ""
            var component2 = 4.toChar()
            if (properties.isEmpty()) { placeholderStrings(3).copyInto(strings); return@run }
            while (true) {
                i++
                strings[fieldSize++] = decodeString(33, xorKeyChars(
                    properties.substring(i, i +
                            component2.code
                    )
                ))
                i += component2.code
                if (i >= properties.length) {
                    break
                }
                component2 = properties[i]
            }
        }
        this.strings = strings
    }
}
