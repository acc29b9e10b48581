/*
 * Builds a new XML Transformer on each call from the platform TransformerFactory and sets six
 * output properties on it. The property names and values come from an eleven-entry string table
 * filled once in the object's initializer. Because every call returns its own instance, callers
 * never share a transformer.
 */
package com.jetbrains.toolbox

import javax.xml.transform.Transformer
import javax.xml.transform.TransformerFactory

/**
 * XML transformer factory
 */
object XmlTransformerFactory : () -> Transformer {
    private val strings: Array<String>

    init {
        // Decodes the string table; each chunk is prefixed by its length
        val result = Array(11) { "" }
        var count = 0
        var data = ""
        var length = data.length
        var chunk = 41
        var key = 7
        var index = -1
        var secondPart = false
        // An empty first data string fills the table from placeholderStrings(11). Otherwise the
        // first part starts with a 41-character chunk under key 7, and a second data string then
        // starts with 10 characters under key 115.
        if (data.isEmpty()) placeholderStrings(11).copyInto(result) else while (true) {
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
            key = 115
            index = -1
            secondPart = true
        }
        strings = result
    }

    /**
     * Invoke XML transformer factory
     *
     * @return created [Transformer]
     */
    operator override fun invoke(): Transformer {
        // newInstance runs the JAXP factory lookup again on every call, so the implementation is
        // chosen anew each time.
        val transformer = TransformerFactory.newInstance().newTransformer()
        transformer.setOutputProperty(strings[2], strings[10])
        transformer.setOutputProperty(strings[9], strings[8])
        transformer.setOutputProperty(strings[4], strings[3])
        transformer.setOutputProperty(strings[1], strings[5])
        transformer.setOutputProperty(strings[6], strings[7])
        transformer.setOutputProperty(strings[0], "")
        return transformer
    }

    private fun unmask(text: String): CharArray {
        val chars = text.toCharArray()
        // Only one-character chunks get the extra XOR with 0x1b.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x1b).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val mask = when (i % 7) {
                0 -> 106
                1 -> 7
                2 -> 17
                3 -> 93
                4 -> 10
                5 -> 19
                else -> 27
            }
            chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
