package com.jetbrains.toolbox

// Tool names that are blocked: a hidden, comma-separated list. RestrictionChecker holds the restricted ones.
class BlocklistChecker internal constructor(list: String) {
    private val names: Set<String> = list.split(',').map { it.trim() }.filter { it.isNotEmpty() }.toSet()

    fun check(name: String): Boolean = name in names

    companion object {
        private val strings: Array<String> = placeholderStrings(1)

        val checker = BlocklistChecker(strings[0])
    }
}
