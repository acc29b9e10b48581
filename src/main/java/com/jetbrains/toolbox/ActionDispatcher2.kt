/*
 * Callback with no arguments that asks the controller to run one fixed named action each time it
 * is called.
 */
package com.jetbrains.toolbox

internal class ActionDispatcher2(private val controller: AppController, private val actionName: String) :
    () -> Unit {

    override fun invoke() {
        dispatch()
    }

    fun dispatch() {
        controller.runAction(actionName)
    }
}
