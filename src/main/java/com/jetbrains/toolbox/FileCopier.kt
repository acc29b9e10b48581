package com.jetbrains.toolbox

import java.io.File

/**
 * Runs a fixed command with the absolute path of a file and reports whether it completed without an error.
 */
class FileCopier private constructor() {
    fun copyToTarget(file: File): Boolean {
        return try {
            ToolboxProcessManager.runWithTimeout(
                File(
                    strings[0]
                ), listOf(
                    strings[2], file.absolutePath
                )
            )
            true
        } catch (t: Throwable) {
            false
        }
    }

    companion object {
        private val strings: Array<String>

        init {
            @Suppress("SameParameterValue") val xorKeyChars: (String) -> CharArray = {
                val chars = it.toCharArray()
                if (chars.size < 2) {
                    chars[0] = (chars[0].code xor 0xd).toChar()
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
                            chars[i] = (chars[i].code xor key xor 23).toChar()
                        }
                        1 -> {
                            chars[i] = (chars[i].code xor key xor 51).toChar()
                        }
                        2 -> {
                            chars[i] = (chars[i].code xor key xor 106).toChar()
                        }
                        3 -> {
                            chars[i] = (chars[i].code xor key xor 109).toChar()
                        }
                        4 -> {
                            chars[i] = (chars[i].code xor key xor 3).toChar()
                        }
                        5 -> {
                            chars[i] = (chars[i].code xor key xor 11).toChar()
                        }
                        else -> {
                            chars[i] = (chars[i].code xor key xor 13).toChar()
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
                var component2 = 7.toChar()
                if (properties.isEmpty()) { placeholderStrings(3).copyInto(strings); return@run }
                while (true) {
                    i++
                    strings[fieldSize++] = decodeString(107, xorKeyChars(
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
}
