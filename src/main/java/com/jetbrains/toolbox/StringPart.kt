/*
 * Text version part compared lexically with other text and ordered below any numeric part.
 */
package com.jetbrains.toolbox

class StringPart(private val value: String) : VersionPart() {

    override fun compareTo(other: VersionPart): Int {
        return when (other) {
            is StringPart -> value.compareTo(other.value)
            else -> -1
        }
    }

    override fun toString() = value
}
