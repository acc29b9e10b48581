/*
 * Provides a tinylog Writer that, before opening its log file, zips that file into a single-entry
 * archive and deletes it when the configured size policy says it should not be continued. After
 * that, all writing goes to a plain FileWriter. The companion holds a string table built once at
 * class load, a shared integer flag and the helpers that build the table. ToolboxEntry also calls
 * backupIfNeeded directly for a second file.
 */
package com.jetbrains.toolbox.entry

import com.jetbrains.toolbox.FeedItem2
import org.tinylog.core.LogEntry
import org.tinylog.core.LogEntryValue
import org.tinylog.policies.SizePolicy
import org.tinylog.writers.FileWriter
import org.tinylog.writers.Writer
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import com.jetbrains.toolbox.placeholderStrings

class FileWithBackupWriter(properties: MutableMap<String, String>) : Writer {
    companion object {
        /**
         * Shared state set to 0 at class load and read by backupIfNeeded, flagCode and
         * ToolboxEntry.startToolbox.
         */
        private var flag: Int = 0

        private val strings: Array<String?>

        // decodes the string table from its encoded block
        init {
            val decoded = arrayOfNulls<String>(3)
            var count = 0
            val encoded = ""
            val length = encoded.length
            var chunkLength = '\u0004'.code
            var index = -1
            setFlag(0)
            // With an empty encoded block the table is filled from placeholderStrings; otherwise
            // chunks are read back to back, the first with the initial length above and each later
            // one with the length given by the character that follows the previous chunk.
            if (encoded.isEmpty()) placeholderStrings(3).copyInto(decoded) else while (true) {
                index++
                decoded[count++] = decode(83, toXorChars(encoded.substring(index, index + chunkLength)))
                index += chunkLength
                if (index >= length) break
                chunkLength = encoded[index].code
            }
            strings = decoded
        }

        /**
         * Zips the log file into a backup archive and deletes it when the size policy
         * does not allow continuing it. Returns whether the backup was made.
         */
        fun backupIfNeeded(size: String, filename: String): Boolean {
            val currentFlag = getFlag()
            // SizePolicy decides from the size text whether the existing file may be extended;
            // rollover is true when it may not, and it is also the return value.
            val rollover = !SizePolicy(size).continueExistingFile(filename)
            if (rollover) {
                val originalFile = File(filename)
                val archive = File(filename + strings[2])
                // Any earlier archive at the same path is removed first, so at most one backup is
                // kept.
                if (archive.exists()) {
                    archive.delete()
                }
                FileOutputStream(archive).use { fos ->
                    ZipOutputStream(fos).use { zipOut ->
                        val zipEntry = ZipEntry(originalFile.name)
                        zipOut.putNextEntry(zipEntry)
                        // The whole file is read into memory and stored as the archive's only
                        // entry.
                        originalFile.readBytes().let { bytes -> zipOut.write(bytes) }
                        zipOut.closeEntry()
                    }
                }
                // The original is deleted only after both streams have been closed by use, so it
                // is kept if zipping throws.
                originalFile.delete()
            }
            if (currentFlag != 0) {
                FeedItem2.keyTable = IntArray(2)
            }
            return rollover
        }

        @JvmStatic
        fun setFlag(value: Int) {
            flag = value
        }

        @JvmStatic
        fun getFlag(): Int {
            return flag
        }

        @JvmStatic
        fun flagCode(): Int {
            if (getFlag() == 0) {
                return 58
            }
            return 0
        }

        private fun toXorChars(s: String) : CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get this extra XOR before decode; longer chunks pass
            // through unchanged.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5b).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray) : String? {
            for (i in 0 until chars.size) {
                val char = chars[i]
                // Each character is XORed with the key combined with one of seven values picked by
                // its position modulo 7, so the mask repeats every seven characters; interning
                // makes equal results share one instance.
                val n = key xor when (i % 7) {
                    0 -> 0x1f
                    1 -> 0x1a
                    2 -> 0x0d
                    3 -> 0x1c
                    4 -> 0x15
                    5 -> 0x39
                    else -> 0x5b
                }
                chars[i] = (char.code xor n).toChar()
            }
            return String(chars).intern();
        }
    }

    private val writer: FileWriter

    /**
     * All Writer calls are forwarded unchanged to the wrapped FileWriter.
     */
    override fun getRequiredLogEntryValues(): MutableCollection<LogEntryValue> {
        return writer.getRequiredLogEntryValues()
    }

    override fun write(logEntry: LogEntry) {
        writer.write(logEntry)
    }

    override fun flush() {
        writer.flush()
    }

    override fun close() {
        writer.close()
    }

    /**
     * The backup runs before the FileWriter is constructed, so the log file is archived and
     * removed before the writer opens it; any failure, including a missing file property, is
     * swallowed so the writer is still created.
     */
    init {
        try {
            backupIfNeeded(properties.getOrDefault("size", ""), properties["file"]!!)
        }
        catch (_: Throwable) {}
        writer = FileWriter(properties)
    }
}
