package com.jetbrains.toolbox

import com.a.a.c.fN

internal object NonNullValueFilter : (Map.Entry<String, fN>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, fN>) = entry.value.isNullOrEmpty()
}
