package com.jetbrains.toolbox

internal class LessOrEqualComparator(private val owner: ValueOrdering) : (Any, Any) -> Boolean {
    override fun invoke(p0: Any, p1: Any) = owner.compareValuesOf(p0, p1) <= 0
}
