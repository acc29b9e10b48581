/*
 * Maps a File to its last path component, dropping any parent directories.
 */
package com.jetbrains.toolbox

import java.io.File

internal object FileNameMapper : (File) -> String {
    override fun invoke(file: File) = file.name
}
