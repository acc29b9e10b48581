/*
 * Reads lists of strings from named array fields of a Jackson ObjectNode given at construction.
 * Each of the three properties picks a field name from the companion table and hands it to
 * fetchList, which converts each element with getString. A field that is not an array, or an array
 * that isNullOrEmpty rejects, is passed to ErrorLogger.throwWithMessage together with the field
 * name and the whole node as text. The table of nine strings is built once, when the companion
 * loads, by cutting length-prefixed segments out of encoded blobs and XOR-decoding each one.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class NodeListFetcher(private val connection: ObjectNode) {
    /**
     * The getter reads the node again on every access, so nothing is cached and later changes to
     * the node show up.
     */
    val allWatchedNodes: List<String>
        get() {
            return fetchList(connection, strings[8])
        }

    val outdatedNodes: List<String>
        get() {
            return fetchList(connection, strings[2])
        }

    val outdatedPackagesUpdates: List<String>
        get() {
            return fetchList(connection, strings[1])
        }

    private fun fetchList(connection: ObjectNode, table: String): List<String> {
        val values: MutableList<String> = ArrayList<String>()
        val node = connection.get(table)
        if (node.isArray) {
            // asArray is called twice, once for the emptiness check and once for the loop. If
            // throwWithMessage returns instead of throwing, the result is an empty list.
            if (!isNullOrEmpty(asArray(node))) {
                for (item in asArray(node)) {
                    values.add(getString(item))
                }
            } else {
                ErrorLogger.throwWithMessage(strings[6] + table + strings[7] + JsonCodec.stringify(connection))
            }
        } else {
            ErrorLogger.throwWithMessage(strings[5] + table + strings[3] + JsonCodec.stringify(connection))
        }
        return values
    }
    companion object {
    private val strings: Array<String> = decodeStrings()

    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(9)
        var stringIndex = 0

        // The second blob continues at the slot where the first one stopped, so the two blobs fill
        // one array in order.
        stringIndex = decodeBlob("", 6, 106, result, stringIndex)
        decodeBlob("", 47, 12, result, stringIndex)

        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    // An encoded blob is a run of segments; the first segment's length is given,
    // every following segment is preceded by a char holding its length.
    private fun decodeBlob(encoded: String, firstLength: Int, key: Int, result: Array<String?>, start: Int): Int {
        var stringIndex = start
        var segmentLength = firstLength
        var position = -1
        // An empty blob fills the whole result from placeholderStrings and returns its size, not
        // an index after start.
        if (encoded.isEmpty()) return placeholderStrings(result.size).copyInto(result).size
        while (true) {
            // Position starts at -1, so the first segment begins at 0. Each later pass steps past
            // the length char. For example, with firstLength 3, chars 0 to 2 are read, char 3
            // gives the next length n, and the next segment is read from 4 to 3+n.
            position++
            val input = encoded.substring(position, position + segmentLength)
            result[stringIndex++] = decrypt(key, toXorChars(input))
            position += segmentLength
            if (position >= encoded.length) {
                return stringIndex
            }
            segmentLength = encoded[position].code
        }
    }

    private fun toXorChars(s: String): CharArray{
        val v = s.toCharArray()
        // Only a one-char segment gets this extra XOR before decrypt. Longer segments pass through
        // unchanged.
        if (v.size < 2) v[0] = (v[0].code xor 0x62).toChar()
        return v
    }

    private fun decrypt(key: Int, v: CharArray): String {
        val l = v.size
        for (i in 0 until l) {
            // Each char is XORed with the key combined with one of seven constants, which cycle by
            // position modulo 7.
            v[i] = (v[i].code xor (key xor when (i % 7) {
                0 -> 116
                1 -> 27
                2 -> 50
                3 -> 76
                4 -> 110
                5 -> 25
                else -> 98
            })).toChar()
        }
        return String(v).intern()
    }
}
}
