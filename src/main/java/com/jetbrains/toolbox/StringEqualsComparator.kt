/*
 * An equality predicate that compares the toString forms of both values.
 */
package com.jetbrains.toolbox

internal object StringEqualsComparator : (Any, Any) -> Boolean {
  override fun invoke(first: Any, second: Any): Boolean =
    first.toString() == second.toString()
}
