package com.jetbrains.toolbox

import com.a.a.c.fN
import java.io.File

internal object ExistingFileFilter : (Map.Entry<String, fN>) -> Boolean {
    override fun invoke(entry: Map.Entry<String, fN>) = File(entry.key).exists()
}
