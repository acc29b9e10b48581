/*
 * A timer task that, when fired, passes itself to a callback assigned after construction.
 */
package com.jetbrains.toolbox

import java.util.TimerTask

private class CallbackTimerTask : TimerTask() {
    /**
     * Must be assigned before the timer fires, or reading the lateinit property throws.
     */
    lateinit var callback: (TimerTask) -> Unit
    override fun run() = callback(this)
}
