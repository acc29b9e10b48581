/*
 * Re-subscribes the router on any Notifier pair change, ignoring both Notifiers.
 */
package com.jetbrains.toolbox

class RefreshOnChange(private val router: EventRouter) : (Pair<Notifier, Notifier>) -> Unit {
    override fun invoke(change: Pair<Notifier, Notifier>) {
        router.subscribe()
    }
}
