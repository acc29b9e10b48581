package com.jetbrains.toolbox

internal class ParentRefreshAction(private val router: EventRouter) : (Signal) -> Unit {
  override fun invoke(signal: Signal) {
    router.start()
  }
}
