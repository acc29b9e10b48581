package com.jetbrains.toolbox

internal class LessThanComparator(private val owner: PropertyValidator) : (Any, Any) -> Boolean {
    override fun invoke(p0: Any, p1: Any) = owner.run { p0.compareValue(p1) } < 0
}
