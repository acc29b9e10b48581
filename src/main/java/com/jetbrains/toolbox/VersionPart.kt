package com.jetbrains.toolbox

sealed class VersionPart : Comparable<VersionPart> {
    companion object {
        // Numeric segments become integer parts, anything else a text part
        fun parse(s: String): VersionPart = s.toIntOrNull()?.let { IntegerPart(it) } ?: StringPart(s)
    }
}
