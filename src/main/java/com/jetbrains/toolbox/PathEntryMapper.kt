package com.jetbrains.toolbox

import com.a.a.c.fN
import java.io.File

internal object PathEntryMapper : Function1<MutableMap.MutableEntry<String, fN>, Pair<String, fN>> {
   override fun invoke(entry: MutableMap.MutableEntry<String, fN>): Pair<String, fN> {
      return entry.key.replace("", File.separator) to entry.value;
   }
}
