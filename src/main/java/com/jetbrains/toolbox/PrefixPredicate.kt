/*
 * Matches any string whose text, with surrounding whitespace trimmed, begins with the given
 * prefix.
 */
package com.jetbrains.toolbox

import java.util.function.Predicate

internal class PrefixPredicate(private val prefix: String) : Predicate<String> {
  override fun test(value: String): Boolean {
    return value.trim().startsWith(prefix)
  }
}
