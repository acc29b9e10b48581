package com.jetbrains.toolbox

// Tool names that are restricted: a hidden, comma-separated list.
class RestrictionChecker private constructor(list: String) {
    private val names: Set<String> = list.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    fun check(name: String): Boolean = name in names

    companion object {
        private val strings: Array<String> = placeholderStrings(1)

        val instance = RestrictionChecker(strings[0])
    }
}
