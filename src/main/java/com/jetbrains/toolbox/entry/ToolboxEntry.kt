/*
 * Starts the application. It builds a string table once when the object is first used, configures
 * tinylog through Configuration, archives an older log file that has grown past the size limit,
 * logs startup details and the environment, then starts the tray app and returns its pump.
 * Configuration is set before the startup messages are logged, since tinylog rejects Configuration
 * changes once logging has started. Any failure yields null instead of an exception.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.AppConstants
import com.jetbrains.toolbox.ArgumentList
import com.jetbrains.toolbox.DataDirectory
import com.jetbrains.toolbox.childFile
import com.jetbrains.toolbox.interop.background.NativeGuiPump
import com.jetbrains.toolbox.interop.background.TrayController
import kotlin.jvm.JvmStatic
import org.tinylog.kotlin.Logger
import org.tinylog.configuration.Configuration
import com.jetbrains.toolbox.placeholderStrings

object ToolboxEntry {
    @JvmStatic
    fun startToolbox(startArgs: Array<String>): ToolboxPump? {
        // The flag is read once here; a non-zero value later cuts the environment dump short.
        val flag = FileWithBackupWriter.getFlag()
        return try {
            val args = ArgumentList(startArgs)
            val configUrl = System.getProperty(strings[9]) + strings[20]
            // logSize serves both as a tinylog setting and as the limit passed to backupIfNeeded,
            // so both use the same threshold.
            val logSize = strings[29]
            Configuration.set(strings[14], strings[21])
            Configuration.set(strings[3], strings[32])
            Configuration.set(strings[1], logSize)
            Configuration.set(strings[12], configUrl)
            Configuration.set(strings[26], childFile(DataDirectory.dir, strings[17]).absolutePath)
            Configuration.set(strings[4], strings[8])
            try {
                val file = childFile(DataDirectory.dir, strings[18])
                // Archives a second log file in the data directory with the same size limit; a
                // failure here is only logged as a warning and startup continues.
                if (FileWithBackupWriter.backupIfNeeded(logSize, file.absolutePath)) {
                    file.delete()
                }
            }
            catch (t: Throwable) {
                Logger.warn(t, strings[23])
            }

            // Three more settings, one reusing configUrl, are applied only when args.hasFlagOne()
            // is true.
            if (args.hasFlagOne()) {
                Configuration.set(strings[19], strings[30])
                Configuration.set(strings[10], configUrl)
                Configuration.set(strings[28], strings[11])
            }

            Logger.info(strings[24])
            Logger.info(strings[0])
            Logger.info(strings[6] + System.getProperty(strings[15]) + strings[31] + try { System.getProperty(strings[27]) } catch (ignored: Throwable) { "" })
            Logger.info(strings[33] + AppConstants.dataDir.absolutePath)
            Logger.info(strings[7])

            try {
                val environment: Map<String, String> = System.getenv()
                // Variables are logged in key order; with a non-zero flag only the first one is
                // logged.
                for ((key, value) in environment.toSortedMap()) {
                    Logger.info("$key${strings[13]}$value")
                    if (flag != 0) break
                }
            }
            catch (t: Throwable) {
                Logger.warn(t)
            }

            Logger.info(strings[5])

            val pump: NativeGuiPump
            try {
                // A failure to start the tray app is logged and makes the whole function return
                // null, not only this block.
                pump = TrayController.startApp(args)
            }
            catch (t: Throwable) {
                Logger.error(t, strings[34] + t.message)
                return null
            }
            Logger.info(strings[25])
            pump
        }
        catch (t: Throwable) { t.printStackTrace(); null }
    }

    private val strings: Array<String>

    // decodes the string table from two encoded blocks, each with its own key
    init {
        // Two blocks are decoded in turn, the first with key 56 and the second with key 84 and its
        // own initial chunk length; an empty first block fills all 35 slots from
        // placeholderStrings instead.
        val decoded = arrayOfNulls<String>(35)
        var count = 0
        var encoded = ""
        var length = encoded.length
        var chunkLength = 'H'.code
        var index = -1
        var key = 56
        var lastBlock = false
        if (encoded.isEmpty()) placeholderStrings(35).copyInto(decoded) else while (true) {
            index++
            decoded[count++] = decode(key, toXorChars(encoded.substring(index, index + chunkLength)))
            index += chunkLength
            if (index < length) {
                chunkLength = encoded[index].code
                continue
            }
            if (lastBlock) break
            encoded = ""
            length = encoded.length
            chunkLength = '\u000c'.code
            index = -1
            key = 84
            lastBlock = true
        }
        // requireNoNulls throws if any of the 35 slots is still unfilled, so the two blocks
        // together must yield exactly 35 strings.
        strings = decoded.requireNoNulls()
    }

    private fun toXorChars(s: String) : CharArray {
        val chars = s.toCharArray()
        // As in FileWithBackupWriter, only single-character chunks get this extra XOR, here with a
        // different constant.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x56).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray) : String? {
        for (i in 0 until chars.size) {
            val char = chars[i]
            // The mask cycles through seven values by position and is combined with the block's
            // key, so the same text decodes differently in each block.
            val n = key xor when (i % 7) {
                0 -> 0x66
                1 -> 0x76
                2 -> 0x70
                3 -> 0x4e
                4 -> 0x62
                5 -> 0x7f
                else -> 0x56
            }
            chars[i] = (char.code xor n).toChar()
        }
        return String(chars).intern();
    }
}
