package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.background.TrayController
import java.io.File
import java.net.URLConnection
import org.tinylog.kotlin.Logger

/** An image the GUI asked for: its bytes and their MIME type. */
class Icon(private val mimeType: String, private val content: ByteArray) {
    fun mimeType() = mimeType

    fun content() = content
}

/**
 * Icons of the tools on this machine, asked for by the GUI as the icon prefix followed by a file's path: an image
 * file as it is, a Windows executable's biggest icon taken from its resources. No icon where the file has none or
 * can't be read as an executable.
 */
object IconLibrary {
    fun find(path: String): Icon? {
        val file = File(path.removePrefix(TrayController.strings[0]))
        if (!file.isFile) return null
        return if (file.extension.equals(EXE, true) || file.extension.equals(DLL, true)) {
            runCatching { WindowsIntegration.extractIcon(file) }.onFailure { Logger.warn(it) }.getOrNull()?.let { Icon(if (WindowsIntegration.isPng(it)) PNG else ICO, it) }
        } else {
            Icon(URLConnection.guessContentTypeFromName(file.name) ?: BINARY, file.readBytes())
        }
    }

    private const val EXE = "exe"
    private const val DLL = "dll"
    private const val PNG = "image/png"
    private const val ICO = "image/x-icon"
    private const val BINARY = "application/octet-stream"
}
