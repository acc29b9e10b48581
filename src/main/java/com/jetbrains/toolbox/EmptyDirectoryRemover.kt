package com.jetbrains.toolbox

import java.io.File

object EmptyDirectoryRemover {
    // removes leftover contents of a directory that is about to be reused
    fun deleteIfNotEmpty(dir: ChannelDirectory) {
        val canonicalFile = File(dir.canonicalDirectory)
        if(!canonicalFile.exists() || !canonicalFile.isDirectory) return
        val isNotEmpty = canonicalFile.list()?.isNotEmpty()
        if(isNotEmpty != true) return
        deleteFile(canonicalFile)
    }
}
