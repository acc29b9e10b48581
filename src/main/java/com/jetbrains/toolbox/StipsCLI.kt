package com.jetbrains.toolbox

// Holder of the shared hidden-string table that some classes read by index.
object StipsCLI {
    @JvmField
    val strings: Array<String> = placeholderStrings(903)
}
