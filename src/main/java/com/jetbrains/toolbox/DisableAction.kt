/*
 * A function object that switches auto-update off on whichever Notifier it is handed.
 */
package com.jetbrains.toolbox

object DisableAction : (Notifier) -> Unit {
    override fun invoke(notifier: Notifier) {
        notifier.setAutoUpdate(false)
    }
}
