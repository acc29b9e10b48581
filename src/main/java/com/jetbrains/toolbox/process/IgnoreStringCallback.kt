package com.jetbrains.toolbox.process

internal object IgnoreStringCallback : (String) -> Unit {
  // Intentionally does nothing with the given text
  override fun invoke(param: String) {
  }
}
