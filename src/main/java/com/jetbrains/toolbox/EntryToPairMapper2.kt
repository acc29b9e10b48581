package com.jetbrains.toolbox

import com.a.a.c.fN

internal object EntryToPairMapper2 : (Map.Entry<String, fN>) -> Pair<String, fN> {
    override fun invoke(entry: Map.Entry<String, fN>) = entry.key to entry.value
}
