package com.jetbrains.toolbox

// Tool names that are restricted: a hidden, comma-separated list, checked the way BlocklistChecker checks its own.
object RestrictionChecker {
    private val strings: Array<String> = placeholderStrings(1)

    val instance = BlocklistChecker(strings[0])
}
