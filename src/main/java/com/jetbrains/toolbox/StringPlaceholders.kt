package com.jetbrains.toolbox

/** The string table that a class decodes when its packed data is blank: entry N holds only the digits of N, an opaque placeholder. */
fun placeholderStrings(size: Int): Array<String> = Array(size) { it.toString() }
