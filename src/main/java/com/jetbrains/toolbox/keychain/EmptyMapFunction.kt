package com.jetbrains.toolbox.keychain

import b.b.c.Iu

import java.util.function.Function

internal object EmptyMapFunction : Function<String, Iu> {
  override fun apply(t: String): Iu {
    return Iu(emptyMap())
  }
}
