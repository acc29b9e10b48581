/*
 * Computes per-platform directory locations once, on first access to the object, from system
 * properties, environment variables and Windows known folders, falling back to paths under the
 * user home directory. Every looked-up name comes from the table built by decodeStrings, so that
 * table must initialize before any other property. Later properties reuse earlier ones such as
 * userHomeDir, dataPath and cacheDir, so declaration order matters. Branches choose Windows, macOS
 * or Linux from AppConstants, and most throw IllegalStateException on any other platform.
 */
package com.jetbrains.toolbox

import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.platform.win32.Shell32Util
import java.io.File

object AppPaths {
    // Encoded string table, decoded once before any path is computed
    private val strings: Array<String> = decodeStrings()

    /**
     * Safe to index strings here only because Kotlin object properties initialize in declaration
     * order and strings is declared first.
     */
    val userHomeDir = File(System.getProperty(strings[14]))

    /**
     * An environment variable wins when getenv returns non-null; only a missing variable falls
     * back to the home path, so a set but empty value is used as is.
     */
    private val localAppDataPath: String = when {
        AppConstants.instance.isWindows ->
            System.getenv(strings[5]) ?: (userHomeDir.canonicalPath + strings[52])

        AppConstants.instance.isMacOs ->
            userHomeDir.canonicalPath + strings[37]

        AppConstants.instance.isLinux ->
            System.getenv(strings[39]) ?: (userHomeDir.canonicalPath + strings[30])

        else -> throw IllegalStateException(strings[38])
    }

    private val localAppDataDir: File = File(localAppDataPath).childFile(strings[6]).childFile(strings[29])

    private val localAppDataAbsPath = localAppDataDir.absolutePath

    val toolsDir: File = when {
        AppConstants.instance.isLinux -> userHomeDir.childFile(strings[21]).childFile(strings[25]).childFile(strings[26])
        AppConstants.instance.isWindows -> File(localAppDataPath).childFile(strings[55]).childFile(strings[18]).childFile(strings[0]).childFile(strings[51])
        // On macOS this is a fixed absolute path, not derived from the home directory.
        AppConstants.instance.isMacOs -> File(strings[41])
        else -> throw IllegalStateException(strings[54])
    }

    val dataPath = when {
        AppConstants.instance.isWindows -> Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_LocalAppData) ?: (userHomeDir.canonicalPath + strings[35])
        AppConstants.instance.isMacOs -> userHomeDir.canonicalPath + strings[13]
        AppConstants.instance.isLinux -> System.getenv(strings[31]) ?: (userHomeDir.canonicalPath + strings[9])
        else -> throw IllegalStateException(strings[54])
    }

    /**
     * Off Windows this is an empty string, and logDir is still built from it.
     */
    private val cachePath = if (AppConstants.instance.isWindows) {
        Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_RoamingAppData) ?: (userHomeDir.canonicalPath + strings[19])
    } else ""

    val cacheDir = File(dataPath).childFile(strings[36]).childFile(strings[1])
    val logDir = File(cachePath).childFile(strings[36]).childFile(strings[1])
    val cacheDirPath: String = cacheDir.absolutePath

    val settingsDir: File = when {
        AppConstants.instance.isLinux ->
            File(System.getenv(strings[2]) ?: (userHomeDir.canonicalPath + strings[53]))

        AppConstants.instance.isMacOs ->
            userHomeDir.childFile(strings[10]).childFile(strings[22])

        // On Windows, settings share the cache directory.
        AppConstants.instance.isWindows ->
            cacheDir

        else -> throw IllegalStateException(strings[54])
    }

    private val runtimeDir: File = when {
        AppConstants.instance.isLinux ->
            File(System.getenv(strings[12]) ?: (strings[56] + System.getProperty(strings[28])))

        AppConstants.instance.isMacOs ->
            userHomeDir.childFile(strings[43]).childFile(strings[3])

        AppConstants.instance.isWindows ->
            userHomeDir

        else -> throw IllegalStateException(strings[54])
    }

    val binDir: File = userHomeDir.childFile(strings[8])

    val parentDir: File = when {
        // Depends on AppConstants having its dataDir ready when this object initializes.
        AppConstants.instance.isWindows -> AppConstants.instance.dataDir.parentFile
        // Climbs two levels above the path held in a system property.
        AppConstants.instance.isMacOs -> File(System.getProperty(strings[15])).parentFile.parentFile
        else -> File(System.getProperty(strings[24]))
    }

    val installDir: File =
        if (AppConstants.instance.isMacOs)
            parentDir.childFile(strings[20]).childFile(strings[42]).childFile(strings[47])
        else
            parentDir.childFile(strings[32])

    /**
     * Recomputed from the environment on every read, whereas existingDirs keeps the snapshot taken
     * at initialization.
     */
    val searchDirs: List<File>
        get() = collectSearchDirs(strings[50], strings[34], strings[7])

    /**
     * Each search dir gets the same child name. Only existing results are kept, and toolsDir is
     * appended last without an existence check.
     */
    val existingDirs: List<File> = searchDirs
        .map { File(it, strings[23]) }
        .filter { it.exists() } + toolsDir

    val launcherDir: File = File(System.getProperty(strings[45]))

    /**
     * Tries the path as given first, relative to the working directory if it is not absolute. Then
     * it walks the directories of an environment variable split on File.pathSeparator. On Windows,
     * each extension from a second variable is tried per directory before the final check.
     */
    fun findInPath(path: String): File? {
        val target = File(path)
        if (target.exists()) return target
        val dirs = System.getenv(strings[33]).split(File.pathSeparator)
        for (dir in dirs) {
            var file = File(dir, path)
            if (AppConstants.instance.isWindows) {
                val exts = System.getenv(strings[46]).split(File.pathSeparator)
                for (ext in exts) {
                    file = File(dir, path + ext)
                    if (file.exists()) return file
                }
            }
            if (file.exists()) return file
        }
        return null
    }

    /**
     * An unset or empty variable returns legacyDirs unchecked for existence. Otherwise entries
     * must be non-empty and contain '/', are deduplicated by toSet, and only existing paths
     * survive.
     */
    private fun collectSearchDirs(runtimeParent: String, vararg legacyDirs: String): List<File> {
        val envDirs = System.getenv(runtimeParent)
        if (envDirs === null || envDirs.isEmpty()) {
            return legacyDirs.map { File(it) }
        }
        return envDirs
            .split(*charArrayOf())
            .filter { it.isNotEmpty() && it.contains('/') }
            .toSet()
            .map { File(it) }
            .filter { it.exists() }
    }

    /**
     * XORs each char in place with seed XOR a key that repeats every 7 positions. For seed 101 at
     * index 0 the mask is 101 xor 122 = 31. Interning makes equal results share one instance.
     */
    private fun decodeString(seed: Int, encodedChars: CharArray): String {
        for (i in encodedChars.indices) {
            val hash = when (i % 7) {
                0 -> 122
                1 -> 104
                2 -> 57
                3 -> 79
                4 -> 99
                5 -> 90
                else -> 59
            }
            encodedChars[i] = (encodedChars[i].code xor (seed xor hash)).toChar()
        }
        return String(encodedChars).intern()
    }

    /**
     * Single-char chunks get an extra XOR with 59 before decodeString.
     */
    private fun String.toCharArrayXor() = toCharArray().also {
        if (it.size < 2) it[0] = (it[0].code xor 59).toChar()
    }

    /**
     * count runs across both decodeTable calls, so the second table fills the slots after the
     * first.
     */
    private fun decodeStrings(): Array<String> {
        val decoded = arrayOfNulls<String>(57)
        var count = 0

        // Each table holds length-prefixed chunks; the first chunk length is given
        fun decodeTable(blob: String, seed: Int, firstLength: Int) {
            var chunkLength = firstLength
            var index = -1
            // An empty blob copies placeholderStrings(57) over the whole array and leaves count
            // unchanged.
            if (blob.isEmpty()) { placeholderStrings(57).copyInto(decoded); return }
            while (true) {
                index++
                decoded[count++] = decodeString(seed, blob.substring(index, index + chunkLength).toCharArrayXor())
                index += chunkLength
                if (index >= blob.length) return
                // The char right after a chunk stores the next chunk's length as its code, and
                // index++ skips it. With firstLength 10, the first chunk is 0..9, the length char
                // sits at 10, and the next chunk starts at 11.
                chunkLength = blob[index].code
            }
        }

        decodeTable("", 101, 10)
        decodeTable("", 78, 9)
        @Suppress("UNCHECKED_CAST")
        return decoded as Array<String>
    }
}
