/*
 * Sets a shared boolean flag once any pattern occurs in a checked string; later calls return
 * early.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

internal class ContainsAnyMatcher(private val flag: Ref.BooleanRef, private val patterns: List<String>) : (String) -> Unit {
  override fun invoke(value: String) {
    if (flag.element) return
    if (patterns.any { value.contains(it) }) flag.element = true
  }
}
