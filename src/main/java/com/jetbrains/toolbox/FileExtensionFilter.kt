package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

/**
 * Accepts regular files that match a fixed string.
 */
// BackupInstaller names this filter BackupFileFilter (the backups it restores carry this extension).
internal typealias BackupFileFilter = FileExtensionFilter

internal object FileExtensionFilter : FileFilter {
    override fun accept(file: File): Boolean {
        return file.isFile && file.extension == strings[0]
    }

    private val strings: Array<String>

    init {
        @Suppress("SameParameterValue") val xorKeyChars: (String) -> CharArray = {
            val chars = it.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x30).toChar()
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
                        chars[i] = (chars[i].code xor key xor 47).toChar()
                    }
                    1 -> {
                        chars[i] = (chars[i].code xor key xor 61).toChar()
                    }
                    2 -> {
                        chars[i] = (chars[i].code xor key xor 73).toChar()
                    }
                    3 -> {
                        chars[i] = (chars[i].code xor key xor 124).toChar()
                    }
                    4 -> {
                        chars[i] = (chars[i].code xor key xor 27).toChar()
                    }
                    5 -> {
                        chars[i] = (chars[i].code xor key xor 40).toChar()
                    }
                    else -> {
                        chars[i] = (chars[i].code xor key xor 48).toChar()
                    }
                }
                i++
            }
            String(chars).intern()
        }
        val strings = Array(2) { "" }
        run {
            var fieldSize = 0
            var i = -1
            var properties: String = ""
            var component2 = 3.toChar()
            if (properties.isEmpty()) { placeholderStrings(2).copyInto(strings); return@run }
            while (true) {
                i++
                strings[fieldSize++] = decodeString(38, xorKeyChars(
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
