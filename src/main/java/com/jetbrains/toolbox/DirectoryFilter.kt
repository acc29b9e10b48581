/*
 * A stateless FileFilter that accepts only directories; the companion's instance holds no state
 * and can be shared.
 */
package com.jetbrains.toolbox

import java.io.File
import java.io.FileFilter

internal class DirectoryFilter : FileFilter {
    override fun accept(pathname: File): Boolean {
        return pathname.isDirectory
    }

    companion object {
        val instance = DirectoryFilter()
    }
}
