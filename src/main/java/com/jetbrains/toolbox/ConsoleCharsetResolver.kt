/*
 * Picks a charset for console text. On Windows it asks the OS for the active ANSI code page and
 * returns UTF-8 for code page 65001. For any other code page it tries names formed by appending
 * that number to prefixes from a string table that the initializer builds once. The first name the
 * JVM accepts is logged and returned; otherwise, and on other platforms, the JVM default charset
 * is used.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.Win32Nls
import java.nio.charset.Charset
import org.tinylog.kotlin.Logger

/**
 * Provides console charset for available OS
 */
object ConsoleCharsetResolver : () -> Charset {
    private val strings: Array<String>

    init {
        // Decodes the string table; each chunk is prefixed by its length
        val result = Array(7) { "" }
        var count = 0
        var data = ""
        var length = data.length
        var chunk = 8
        var key = 10
        var index = -1
        var secondPart = false
        // An empty data string fills the table from placeholderStrings(7). Otherwise chunks are
        // read from a first data string with key 10, then from a second one with key 117. Example:
        // with chunk 8, characters 0 to 7 are decoded, index becomes 8, and the code of character
        // 8 gives the next length, so the next chunk starts at 9.
        if (data.isEmpty()) placeholderStrings(7).copyInto(result) else while (true) {
            index++
            result[count++] = decode(key, unmask(data.substring(index, index + chunk)))
            index += chunk
            if (index < length) {
                chunk = data[index].code
                continue
            }
            if (secondPart) {
                break
            }
            data = ""
            length = data.length
            chunk = 10
            key = 117
            index = -1
            secondPart = true
        }
        strings = result
    }

    /**
     * Invoke console charset resolver
     *
     * @return [Charset]
     */
    operator override fun invoke(): Charset {
        val states = AppInfo.states
        if (PlatformInfo2.instance.isWindows) {
            val codePage = Win32Nls.INSTANCE.GetACP()
            if (codePage == 65001) {
                return Charsets.UTF_8
            } else {
                // Prefixes are tried in this fixed order, so reordering changes which charset wins
                // when several names exist.
                val charsetNames = arrayOf(strings[0], strings[5], strings[1], strings[3], strings[2])
                for (charsetName in charsetNames) {
                    try {
                        val charset = Charset.forName("$charsetName$codePage")
                        Logger.info("${strings[4]}$charset${strings[6]}$codePage")
                        return charset
                    } catch (e: Throwable) {
                        // After a rejected name, the next prefix is tried only when AppInfo.states
                        // is non-null; otherwise the search ends at the default charset.
                        if (states == null) {
                            break
                        }
                    }
                }
            }
        }

        return Charset.defaultCharset()
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x0a).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            // The mask repeats every 7 positions; under key 10, index 8 gets mask 49, so that
            // character is XORed with 10 xor 49 = 59.
            val mask = when (i % 7) {
                0 -> 55
                1 -> 49
                2 -> 83
                3 -> 62
                4 -> 82
                5 -> 23
                else -> 10
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
