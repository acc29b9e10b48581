/*
 * Numeric version part that compares by value against other numbers and sorts above any text part.
 */
package com.jetbrains.toolbox

class IntegerPart(private val value: Int) : VersionPart() {

    override fun compareTo(other: VersionPart): Int {
        return when (other) {
            is IntegerPart -> value.compareTo(other.value)
            else -> +1
        }
    }

    override fun toString() = value.toString()

}
