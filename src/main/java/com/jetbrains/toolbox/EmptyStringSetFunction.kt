/*
 * Returns a new, empty LinkedHashSet for every input string, ignoring the argument.
 */
package com.jetbrains.toolbox

import java.util.function.Function

object EmptyStringSetFunction : Function<String, Set<String>> {

    override fun apply(arg: String): Set<String> {
        return LinkedHashSet<String>()
    }

}
