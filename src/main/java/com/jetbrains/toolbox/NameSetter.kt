package com.jetbrains.toolbox

import com.a.a.c.j.fR

// Stores the name the user gave an installed tool in its settings.
internal class NameSetter(private val name: String) : (fR) -> Unit {
    override fun invoke(node: fR) {
        node.a(strings[0], name)
    }

    companion object {
        private val strings: Array<String> = placeholderStrings(1)
    }
}
