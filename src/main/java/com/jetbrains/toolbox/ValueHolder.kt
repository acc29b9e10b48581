package com.jetbrains.toolbox

import com.a.a.c.j.fR

class ValueHolder(
    /**
     * Target value object
     */
    val target: fR
)
