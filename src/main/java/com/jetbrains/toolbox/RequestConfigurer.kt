package com.jetbrains.toolbox

import com.a.a.c.j.fR

// Marks a tool's stored settings as reset to the defaults (ToolboxUpdater.save, when the UI asks for a reset).
internal object RequestConfigurer : (fR) -> Unit {
    private val strings: Array<String> = placeholderStrings(1)

    fun configure(r: fR) {
        r.a(strings[0], true)
    }

    override fun invoke(p1: fR) = configure(p1)
}
