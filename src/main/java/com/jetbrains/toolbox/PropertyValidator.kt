/*
 * Checks a JSON object of requirements against a map of property values and reports mismatches.
 * Validate walks the requirement field names. A rule naming an unknown property, or using an
 * unknown operator, ends the check with a single message from the string table, while failed
 * operator conditions add messages to the result. Operators are the predicates in validators,
 * which go through compareValue and its Int and Version conversions. Every key and message comes
 * from a companion string table filled once in the static initializer.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class PropertyValidator(
    private val properties: Map<String, Any> = emptyMap()
) {
    /**
     * Maps six operator keys to predicates on (property value, requirement text). The four
     * ordering entries test the sign of compareValue; for example, the strings[8] entry passes
     * only when the result is above zero.
     */
    private val validators: Map<String, (Any, Any) -> Boolean> = mapOf(
        strings[4] to StringEqualsComparator,
        strings[19] to StringNotEqualsComparator,
        strings[8] to { value: Any, other: Any -> value.compareValue(other) > 0 },
        strings[3] to { value: Any, other: Any -> value.compareValue(other) >= 0 },
        strings[5] to { value: Any, other: Any -> value.compareValue(other) < 0 },
        strings[12] to { value: Any, other: Any -> value.compareValue(other) <= 0 }
    )

    fun validate(requirements: ObjectNode): List<String> {
        val states = AppInfo.states
        val result = ArrayList<String>()
        val rules = requirements.fieldNames()
        while (rules.hasNext()) {
            val rule = rules.next()
            // A requirement for a property absent from the map aborts the whole check and discards
            // any messages gathered so far.
            if (!properties.containsKey(rule)) {
                return listOf(strings[10])
            }

            run checkRule@{
                if (requirements.get(rule).isObject) {
                    val conditions = requirements.get(rule).toObjectNode()
                    val operands = conditions.fieldNames()
                    do {
                        // Once the operands run out, return@checkRule leaves the run block, which
                        // skips the plain text comparison further down for this rule.
                        if (!operands.hasNext()) return@checkRule
                        val operand = operands.next()
                        if (operand != strings[17] || states == null) {
                            if (!validators.containsKey(operand)) {
                                return listOf(strings[18])
                            }
                            val op = validators.getValue(operand)
                            val propVal = properties.getValue(rule)
                            if (!op(propVal, conditions.get(operand).toText())) {
                                // The failure message is read from the conditions object itself,
                                // with every occurrence of strings[15] replaced by the actual
                                // property value.
                                result.add(conditions.get(strings[0]).toText().replace(strings[15], propVal.toString()))
                            }
                        }
                    } while (states != null)
                }

                // Non-object requirements are compared as text against the property using the
                // strings[13] operator. A mismatch returns a single message instead of adding to
                // the result.
                val reqVal = requirements.get(rule).toText()
                val op = validators.getValue(strings[13])
                val propVal = properties[rule] ?: ""
                if (!op(propVal, reqVal)) {
                    return listOf(strings[18])
                }
            }
            if (states == null) break
        }
        return result
    }

    /**
     * Picks the comparison by type: an Int on either side compares as integers, otherwise a
     * Version on either side compares as versions, otherwise the values compare as strings. For
     * example, property 10 against requirement "9" takes the Int branch and gives a positive
     * result, whereas comparing the strings "10" and "9" would give a negative one.
     */
    internal fun Any.compareValue(other: Any): Int {
        return when {
            this is Int || other is Int -> this.toIntValue().compareTo(other.toIntValue())
            this is Version || other is Version -> this.toVersion().compareTo(other.toVersion())
            else -> this.toString().compareTo(other.toString())
        }
    }

    private fun Any.toIntValue(): Int {
        if (this is Number) {
            return this.toInt()
        }
        if (this is String) {
            // Parses in base 10, so a non-numeric string throws NumberFormatException out of the
            // comparison.
            return this.toInt(10)
        }
        return 0
    }

    private fun Any.toVersion(): Version {
        if (this is Version) {
            return this
        }
        if (this is String) {
            return Version(this)
        }
        // Values that are neither a Version nor a String compare as Version.empty.
        return Version.empty
    }

    companion object {
        private val strings: Array<String>

        // Decodes the masked string table in two segments.
        init {
            val table = arrayOfNulls<String>(20)
            var count = 0
            var data = ""
            var length = data.length
            var chunkLength = '\r'.code
            var index = -1
            if (data.isEmpty()) placeholderStrings(20).copyInto(table) else outer@ while (true) {
                var key = 78
                index++
                var chunk = data.substring(index, index + chunkLength)
                var phase = -1
                while (true) {
                    val decoded = decodeChunk(key, toMaskedChars(chunk))
                    if (phase == 0) {
                        table[count++] = decoded
                        index += chunkLength
                        if (index < length) {
                            chunkLength = data[index].code
                        } else {
                            break@outer
                        }
                    } else {
                        table[count++] = decoded
                        index += chunkLength
                        if (index < length) {
                            chunkLength = data[index].code
                            continue@outer
                        }
                        data = ""
                        length = data.length
                        chunkLength = '\u0014'.code
                        index = -1
                    }
                    key = 56
                    index++
                    chunk = data.substring(index, index + chunkLength)
                    phase = 0
                }
            }
            @Suppress("UNCHECKED_CAST")
            strings = table as Array<String>
        }

        private fun toMaskedChars(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x38).toChar()
            }
            return chars
        }

        private fun decodeChunk(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 115
                    1 -> 42
                    2 -> 7
                    3 -> 65
                    4 -> 67
                    5 -> 89
                    else -> 56
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
