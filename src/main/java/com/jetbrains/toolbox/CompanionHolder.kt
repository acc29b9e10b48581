/*
 * Exposes one shared DesktopEntryBuilder as a static Java field.
 */
package com.jetbrains.toolbox

class CompanionHolder {
    companion object {
        @JvmField
        val instance = DesktopEntryBuilder()
    }
}
