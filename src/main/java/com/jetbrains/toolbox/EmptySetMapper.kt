/*
 * Maps any input string to a new, empty mutable set.
 */
package com.jetbrains.toolbox

import java.util.function.Function

internal object EmptySetMapper: Function<String, Set<String>> {
    override fun apply(t: String): Set<String> = mutableSetOf()
}
