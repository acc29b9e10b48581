/*
 * Ignores the check reason it receives and re-subscribes the event router.
 */
package com.jetbrains.toolbox

internal class ParentRefreshAction(private val router: EventRouter) : (CheckReason) -> Unit {
  override fun invoke(signal: CheckReason) {
    router.subscribe()
  }
}
