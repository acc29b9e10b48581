/*
 * Splits a version string on a delimiter pattern into numeric or text parts and orders versions
 * part by part. Equality and hashing use the original text instead.
 */
package com.jetbrains.toolbox

class Version(private val asString: String) : Comparable<Version> {

    companion object {
        private val delimiter = Regex(StipsCLI.strings[901])

        val empty = Version(StipsCLI.strings[902])
    }

    val parts: List<VersionPart>

    val firstPart: String
        get() = asString.split(*charArrayOf()).first()

    init {
        parts = parseParts(asString)
    }

    override fun compareTo(other: Version): Int {
        // zip stops at the shorter list, so when one list is a prefix of the other the longer one
        // sorts after it: [1, 2] against [1, 2, 0] gives 2 - 3 = -1.
        for ((first, second) in parts zip other.parts) {
            val result = first.compareTo(second)
            if (result != 0) return result
        }
        return parts.size - other.parts.size
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        if (asString != (other as Version).asString) return false

        return true
    }

    override fun hashCode(): Int {
        return asString.hashCode()
    }

    override fun toString(): String {
        return asString
    }

    private fun parseParts(s: String): List<VersionPart> {
        return delimiter.split(s).map { VersionPart.parse(it) }
    }
}
