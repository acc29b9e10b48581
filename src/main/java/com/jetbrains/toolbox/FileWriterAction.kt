package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

// Points the settings at the keystore file CertificateStore writes, in place of the unusable path configured before.
internal class FileWriterAction(
    private val file: File,
    private val store: CertificateStore,
    private val previousPath: String
) : (Notifier) -> Unit {
    override fun invoke(settings: Notifier) {
        Logger.info(strings[0] + previousPath + strings[1] + file)
        settings.setToken(file.absolutePath)
    }

    companion object {
        // Log message: hidden strings.
        private val strings: Array<String> = placeholderStrings(2)
    }
}
