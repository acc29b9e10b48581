package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.security.MessageDigest
import org.tinylog.kotlin.Logger

/**
 * Utility methods for verification
 */
object VerificationUtils {
    // Decoded string table
    private val strings: Array<String> = decodeStrings()

    /**
     * Create ItemSource for an AppInfo2
     */
    fun fromLocalFile(source: AppInfo2): ItemSource {
        return LocalFileSource(source)
    }

    /**
     * Create ItemSource for a ProductInfo2
     */
    fun fromArchive(source: ProductInfo2): ItemSource {
        return ArchiveSource(source)
    }

    /**
     * Create ItemSource from manifest
     */
    private fun fromManifest(node: ObjectNode): ManifestSource {
        return ManifestSource(node)
    }

    /**
     * Compute digest of given file
     * @param file File to compute digest for
     * @param messageDigest Instance of messageDigest
     * @return String representing file digest
     */
    private fun computeDigest(file: File, messageDigest: MessageDigest): String {
        if (!file.isFile) {
            ErrorLogger.throwWithMessage("${strings[2]}$file")
        }

        val buffer = ByteArray(1024 * 1024) // 1 MB

        file.inputStream().use { inputStream ->
            while (true) {
                val bytesRead = inputStream.read(buffer)
                if (bytesRead > 0) {
                    messageDigest.update(buffer, 0, bytesRead)
                } else {
                    break
                }
            }
        }

        return getHexString(messageDigest.digest())
    }

    /**
     * Read digest entries from the given node
     * @param node Node to read
     * @return List of parsed digest entries
     */
    private fun parseEntries(node: ObjectNode): List<AlgorithmSpec> {
        val digestNode = node.get(strings[0])

        if (digestNode != null) {
            val entries = mutableListOf<AlgorithmSpec>()

            for (jsonNode in digestNode) {
                val algorithm = getString(jsonNode.get(strings[15]))
                val value = getString(jsonNode.get(strings[1]))
                entries.add(AlgorithmSpec(algorithm, value))
            }

            return entries
        }

        return emptyList()
    }

    /**
     * Check that given digest for file is equal to expected, otherwise raise an exception
     * @param file Which file to compute digest for
     * @param messageDigest Instance of messageDigest
     * @param expected Expected digest
     */
    private fun checkDigest(file: File, messageDigest: MessageDigest, expected: String) {
        val actual = computeDigest(file, messageDigest)

        if (!expected.equals(actual, ignoreCase = true)) {
            ErrorLogger.throwWithMessage("${strings[3]}$file${strings[6]}$expected${strings[4]}$actual")
        }

        Logger.info("${strings[7]}$file${strings[16]}$expected${strings[20]}$actual")
    }

    /**
     * Check every supported digest of the ItemSource; at least one must be supported
     */
    private fun checkDigests(source: ItemSource, file: File) {
        var verified = false

        for (spec in source.items) {
            val messageDigest = when (spec.alg) {
                strings[14] -> MessageDigest.getInstance(strings[17])
                strings[13] -> MessageDigest.getInstance(strings[10])
                else -> null
            }

            if (messageDigest != null) {
                checkDigest(file, messageDigest, spec.value)
                verified = true
            } else {
                Logger.warn("${strings[11]}${spec.alg}${strings[5]}")
            }
        }

        if (!verified) {
            ErrorLogger.throwWithMessage(strings[12])
        }
    }

    /**
     * Check that the file size matches expected from ItemSource
     */
    private fun requireSize(source: ItemSource, file: File) {
        val requiredSize = source.size
        val actualSize = file.length()

        if (actualSize != requiredSize) {
            ErrorLogger.throwWithMessage("${strings[18]}$requiredSize${strings[8]}$actualSize")
        }
    }

    /**
     * Verify the file size matches the expected ItemSource size
     */
    fun verifySize(source: ItemSource, file: File) {
        requireSize(source, file)
    }

    /**
     * Verify all hashes match for a file
     */
    fun verifyDigests(source: ItemSource, file: File) {
        checkDigests(source, file)
    }

    /**
     * Wrap manifest node into ItemSource
     */
    fun wrapManifest(node: ObjectNode): ManifestSource {
        return fromManifest(node)
    }

    /**
     * Read digest entries from the given node
     * @param node Node to read
     * @return List of parsed digest entries
     */
    fun readEntries(node: ObjectNode): List<AlgorithmSpec> {
        return parseEntries(node)
    }

    private fun decodeStrings(): Array<String> {
        val result = arrayOfNulls<String>(21)
        val next = decodeChunks("", 9, 25, result, 0)
        decodeChunks("", 27, 107, result, next)
        @Suppress("UNCHECKED_CAST")
        return result as Array<String>
    }

    // Each chunk after the first is prefixed by a char holding its length
    private fun decodeChunks(data: String, firstLength: Int, key: Int, out: Array<String?>, start: Int): Int {
        var index = start
        var pos = 0
        var length = firstLength
        if (data.isEmpty()) return placeholderStrings(out.size).copyInto(out).size
        while (true) {
            out[index++] = decode(key, data.substring(pos, pos + length))
            pos += length
            if (pos >= data.length) {
                return index
            }
            length = data[pos].code
            pos++
        }
    }

    private fun decode(key: Int, text: String): String {
        val mask = intArrayOf(14, 124, 89, 90, 3, 72, 4)
        val chars = text.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 4).toChar()
        }
        for (i in chars.indices) {
            chars[i] = (chars[i].code xor (key xor mask[i % 7])).toChar()
        }
        return String(chars).intern()
    }
}
