/*
 * A function reference bound to a ProgressTaskLauncher. Invoking it with a no-argument action
 * hands that action to the launcher's launch method.
 */
package com.jetbrains.toolbox.interop.background

import com.jetbrains.toolbox.ProgressTaskLauncher

import kotlin.jvm.internal.FunctionReference
import kotlin.reflect.KDeclarationContainer
import com.jetbrains.toolbox.placeholderStrings

internal class ScheduleActionRef(rec: ProgressTaskLauncher): FunctionReference(1, rec), (Function0<Unit>) -> Any? {
    override fun invoke(action: Function0<Unit>) {
        dispatch(action)
    }

    fun dispatch(action: Function0<Unit>) {
        (this.receiver as ProgressTaskLauncher).launch(action)
    }

    /**
     * These members supply reflection data: the owner is ProgressTaskLauncher, and the name and
     * signature come from the companion's strings.
     */
    override fun getOwner(): KDeclarationContainer {
        return ProgressTaskLauncher::class
    }

    override val name: String get() {
        return strings[2]
    }

    override fun getSignature(): String {
        return strings[1]
    }
    private companion object { val strings: Array<String> = placeholderStrings(3) }
}
