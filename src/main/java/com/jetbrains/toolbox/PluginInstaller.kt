/*
 * Installs a local plugin package by probing whether the target directory is writable, running
 * external commands with timeouts, and then a final pre-flight command that is told whether the
 * probe passed. All messages, paths and command names come from a 46-entry string table built once
 * in the companion object and indexed by position. A flag file under the user home marks a
 * finished install and is removed on cancel or failure.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class PluginInstaller(
    arguments: ArgumentList,
    installDir: File
) : InstallerBase(arguments, installDir) {

    companion object {
        private val str: Array<String>

        init {
            // The string table is stored as two masked blobs of length-prefixed chunks
            val decoded = arrayOfNulls<String>(46)
            var count = 0
            var blob = ""
            var blobLength = "".length
            var chunkLength = 4
            var pos = -1
            var key = 68
            var secondBlob = false
            // An empty blob skips decoding and fills the table from placeholderStrings. Otherwise
            // the loop walks length-prefixed chunks: pos starts at -1 so the pos++ lands on the
            // first chunk, and after each chunk the char at pos gives the next chunk's length. The
            // pos++ at the top then steps past that prefix. A first chunk of 4 covers 0..3, and
            // the prefix sits at 4. After the first blob it switches once to the second blob with
            // key 44.
            if (blob.isEmpty()) placeholderStrings(46).copyInto(decoded) else while (true) {
                pos++
                decoded[count++] = unmask(key, toChars(blob.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos < blobLength) {
                    chunkLength = blob[pos].code
                    continue
                }
                if (secondBlob) {
                    break
                }
                blob = ""
                blobLength = "".length
                chunkLength = 12
                pos = -1
                key = 44
                secondBlob = true
            }
            @Suppress("UNCHECKED_CAST")
            str = decoded as Array<String>
        }

        private fun toChars(text: String): CharArray {
            val chars = text.toCharArray()
            // Only single-character chunks get this extra XOR with 0x7e before unmasking.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x7e).toChar()
            }
            return chars
        }

        private fun unmask(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every 7 characters and is combined with the key, so for key 68
                // at index 0 each char is XORed with 68 xor 118 = 50.
                val mask = when (index % 7) {
                    0 -> 118
                    1 -> 118
                    2 -> 15
                    3 -> 97
                    4 -> 46
                    5 -> 75
                    else -> 126
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun installFrom(localInstallDirectory: String) {
        val installDir = AppPaths.parentDir

        // Create a test file in the destination directory
        val testFile = childFile(File(localInstallDirectory), str[11])

        var writablePath = true
        try {
            testFile.writeText(str.get(18))
        } catch (e: Throwable) {
            Logger.error("${str.get(23)}$testFile")
            writablePath = false
        }
        // Runs whether or not the write succeeded, so no probe file is left behind.
        testFile.delete()

        Logger.debug("${str.get(20)}$installDir${str.get(31)}$localInstallDirectory")

        // Both commands run only for a writable target. Either one failing logs and aborts through
        // throwWithMessage.
        if (writablePath) {
            try {
                val command = File(str.get(21))
                val arguments = listOf(str.get(43), localInstallDirectory)
                ToolboxProcessManager.runWithTimeout(command, arguments)
            } catch (e: Throwable) {
                Logger.error("${str.get(22)}$localInstallDirectory ${e.message}")
                throwWithMessage("")
            }
            try {
                val command = File(str.get(9))
                val arguments = listOf(str.get(0), installDir.absolutePath, localInstallDirectory)
                ToolboxProcessManager.runWithTimeout(command, arguments)
            } catch (e: Throwable) {
                Logger.error("${str.get(14)}$installDir${str.get(5)}$localInstallDirectory${e.message}")
                throwWithMessage("")
            }
        }

        // The pre-flight command receives the writability result and this process's pid, and it
        // runs even when the probe failed.
        val preFlightArguments = mutableListOf(
            localInstallDirectory,
            str.get(10),
            if (writablePath) str.get(37) else str.get(35),
            str.get(15),
            AppConstants.instance.pid.toString()
        )

        if (updateState.hasFlagFive()) {
            preFlightArguments.add(str.get(45))
        }

        try {
            val command = File(str.get(40))
            ToolboxProcessManager.runWithTimeout(command, preFlightArguments)
        } catch (e: Throwable) {
            Logger.error(str.get(13))
            throwWithMessage("")
        }

        // An unwritable target is reported only after the pre-flight command has run.
        if (!writablePath) {
            throwWithMessage("${str.get(36)}${localInstallDirectory}")
        }
    }


    override fun cancel() {
        notifyFinished(false)
    }

    /**
     * On success the flag file is written and kept only when AppInfo.states is non-null.
     * Otherwise, including success with null states, it is deleted.
     */
    override fun notifyFinished(success: Boolean) {
        val states = AppInfo.states

        val flagDir = childFile(childFile(AppPaths.userHomeDir, str[4]), str[44])
        val flagFile = childFile(flagDir, str[42])

        if (success) {
            flagDir.mkdirs()
            // Write the flag file pointing at the installed app
            Logger.info("${str.get(27)}${flagFile}")
            flagFile.writeText("${str.get(24)}${AppPaths.installDir}${str.get(28)}")
            if (states != null) {
                return
            }
        }
        Logger.info("${str.get(41)}${flagFile}")
        flagFile.delete()
    }

    override fun finishInstall(showNotifications: Boolean) {
        // With flag six set, the flag file is left untouched. Otherwise showNotifications is
        // passed on as the success value.
        if (updateState.hasFlagSix()) {
            return
        }
        notifyFinished(showNotifications)
    }

    override val installPath: String
        get() = str[39]

    private fun runScript(script: String) {
        val command = File(str[26])
        val arguments = listOf(str[6], script)
        ToolboxProcessManager.runWithTimeout(command, arguments)
    }
    override fun reset() {
        runScript(str[12])
    }

    /**
     * The directory is inserted between the prefix and a closing quote without any escaping.
     */
    override fun useInstallPath(directory: String) {
        runScript(str[2] + directory + "\"")
    }

    override fun showFile(localInstallDirectory: String) {
        InstallerFactory.runWithArgs(str[25], str[16], localInstallDirectory)
    }

    override fun openExternally(localInstallDirectory: String) {
        // The superclass fallback runs only when openWith returns false.
        if (InstallerBase.openWith(str[8], localInstallDirectory)) {
            return
        }
        Logger.info("${str.get(19)}${localInstallDirectory}${str.get(33)}")
        super.openExternally(localInstallDirectory)
    }

    override fun createOperation(store: StoreBase): FileInstaller {
        return LocalPackageInstaller(childFile(childFile(AppPaths.userHomeDir, str[3]), str[17]), store)
    }
}
