package com.jetbrains.toolbox

import com.a.a.c.fN

internal object EntryToPairMapper : (Map.Entry<String, fN>) -> Pair<String, String> {
    override fun invoke(p1: Map.Entry<String, fN>) = p1.key to getString(p1.value)
}
