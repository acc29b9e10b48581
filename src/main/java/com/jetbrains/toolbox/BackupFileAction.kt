package com.jetbrains.toolbox

import java.io.File

// Keeps a copy of one file of a tool's config folder next to it, under the backup suffix, before the tool is first
// set up by the app (BackupInstaller.backupConfigFolder).
internal object BackupFileAction : (File) -> Unit {
    private val strings: Array<String> = placeholderStrings(1)

    override fun invoke(file: File) {
        if (file.isFile) {
            file.copyTo(File(file.path + strings[0]), true)
        }
    }
}
