/*
 * True when the validator's compareValue places the first value at or before the second.
 */
package com.jetbrains.toolbox

internal class LessOrEqualComparator(private val validator: PropertyValidator) : (Any, Any) -> Boolean {
    override fun invoke(first: Any, second: Any) = validator.run { first.compareValue(second) } <= 0
}
