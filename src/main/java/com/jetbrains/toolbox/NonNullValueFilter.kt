package com.jetbrains.toolbox

import com.a.a.c.fN

private object NonNullValueFilter : (Map.Entry<String, fN>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, fN>) = entry.value.isNullOrEmpty()
}
