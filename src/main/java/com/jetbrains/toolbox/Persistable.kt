package com.jetbrains.toolbox

import com.a.a.c.j.fR

interface Persistable {
    fun load(holder: Holder): fR?
    fun save(data: fR, holder: Holder)

    val name: String
}
