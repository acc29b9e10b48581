/*
 * Builds a list of installed plugins by combining app metadata with small descriptor files found
 * on disk. collectPlugins indexes each installed app's JSON by a key read from its description
 * field, keeping the highest version code per key, and gathers lowercase name and location words.
 * It then calls the subclass hook postProcess, which can use scanPath, isIgnored and addPlugin.
 * loadPlugin only succeeds for descriptors whose location matches a key already stored in
 * jsonCache, so collectPlugins must run before any scan. Strings used for field names, file names
 * and log text come from a table that is built once when the companion object is initialised.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.File
import java.io.IOException
import java.util.Locale
import org.tinylog.kotlin.Logger

/**
 * Base class for scanning plugins
 */
abstract class PluginScanner {

    /**
     * Cleared at the start of each collectPlugins call and returned by it, so callers get this
     * same mutable instance.
     */
    private val plugins: MutableList<AppInfo> = mutableListOf()

    /**
     * Not cleared between collectPlugins calls, so words from earlier calls stay in effect for
     * isIgnored.
     */
    private val keywords: MutableList<String> = mutableListOf()

    /**
     * Maps a plugin key to the latest app JSON seen for it, and is also the lookup table
     * loadPlugin needs.
     */
    private val jsonCache: MutableMap<String, ObjectNode> = mutableMapOf()

    companion object {

        private val decodedStrings: Array<String>

        // The string table is decoded in two passes, each with its own key
        init {
            val result = arrayOfNulls<String>(56)
            var index = 0
            var data = ""
            var length = "".length
            var chunkLength = '\u000e'.code
            var offset = -1
            var key = 84
            var lastPart = false
            // When data is empty the table is filled from placeholderStrings. Otherwise each
            // chunk's length comes from the character right after the previous chunk, starting at
            // 14, and a second pass begins with length 9 and key 23.
            if (data.isEmpty()) placeholderStrings(56).copyInto(result) else while (true) {
                offset++
                val chunk = data.substring(offset, offset + chunkLength)
                result[index++] = decodeString(key, toXorChars(chunk))
                offset += chunkLength
                if (offset < length) {
                    chunkLength = data[offset].code
                    continue
                }
                if (lastPart) {
                    break
                }
                data = ""
                length = "".length
                chunkLength = '\t'.code
                offset = -1
                key = 23
                lastPart = true
            }
            @Suppress("UNCHECKED_CAST")
            val strings = result as Array<String>
            decodedStrings = strings
        }

        private fun toXorChars(s: String): CharArray {
            val xorChars: CharArray = s.toCharArray()
            if (xorChars.size < 2) {
                // Only a single-character chunk gets this extra XOR with 45 before the main
                // decoding.
                xorChars[0] = (xorChars[0].code xor 45).toChar()
            }
            return xorChars
        }

        private fun decodeString(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                // The mask cycles through seven values by position, so for key 84 the first
                // character is XORed with 84 xor 127, which is 43.
                val mask = when (i % 7) {
                    0 -> 127
                    1 -> 71
                    2 -> 52
                    3 -> 88
                    4 -> 121
                    5 -> 36
                    else -> 45
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            // Interning makes every decoded entry share one instance with any equal string
            // literal.
            return String(chars).intern()
        }
    }

    fun collectPlugins(infos: List<InstalledApp>): MutableList<AppInfo> {
        val states = AppInfo.states

        plugins.clear()

        var jsonData: ObjectNode
        for (info in infos) {
            try {
                jsonData = info.withHash()
                val descriptionField = jsonData.get(decodedStrings[20])

                val pluginKey = descriptionField
                    ?.asObject()
                    ?.get(decodedStrings[19])
                    ?.asText("")

                // When states is null, every app is taken in and the version check below never
                // skips one.
                if (!pluginKey.isNullOrEmpty() || states == null) {
                    val cached = jsonCache[pluginKey]
                    if (cached != null) {
                        val existingVersion = cached.get(decodedStrings[8]).asObject().get(decodedStrings[22]).getInt(0)

                        // An app with a version code equal to or lower than the cached one is
                        // skipped, so the highest version wins. For example, if the cached version
                        // is 5, a new 5 is skipped and a 6 replaces it.
                        if (info.versionCode <= existingVersion && states != null) {
                            continue
                        }
                    }

                    jsonCache[pluginKey!!] = jsonData

                    // Only words longer than three characters are kept. For example, "My Cool IDE"
                    // adds just "cool".
                    for (keyword in info.name.split(" ")) {
                        if (keyword.isBlank()) continue // ignore empty keywords
                        val str = keyword.trim().lowercase(Locale.getDefault())
                        if (str.length > 3) {
                            keywords.add(str)
                        }
                    }

                    val str = info.location.lowercase(Locale.getDefault())
                    if (str.length > 3) {
                        keywords.add(str)
                    }
                }
            } catch (e: Throwable) {
                // A failure on one app is logged, and the loop moves on to the next app.
                Logger.error(e, decodedStrings[27] + info.name + ' ' + info.location + decodedStrings[21] + e.message)
            }
        }

        Logger.info(decodedStrings[2] + jsonCache.keys.joinToString(decodedStrings[28]))
        Logger.info(decodedStrings[33] + keywords.joinToString(decodedStrings[9]))

        postProcess()

        return plugins
    }

    abstract fun postProcess()

    /**
     * Returns true for three fixed suffixes, compared without regard to case, or when the
     * lowercased path contains any collected keyword. For example, the keyword "cool" matches
     * "/opt/CoolApp".
     */
    protected fun isIgnored(path: String): Boolean {
        if (path.endsWith(decodedStrings[38], true)) return true
        if (path.endsWith(decodedStrings[45], true)) return true

        if (path.endsWith(decodedStrings[0], true)) return true

        val lowerPath = path.lowercase(Locale.getDefault())
        for (keyword in keywords) {
            if (keyword.length > 3 && lowerPath.contains(keyword)) {
                return true
            }
        }

        return false
    }

    protected fun scanPath(path: String, userDir: String? = null) {
        if (path.isEmpty()) {
            return
        }

        val dir = File(path)
        if (!dir.exists()) {
            return
        }

        // In sandbox mode only paths with one fixed prefix are scanned, a different descriptor
        // name is used, and userDir is dropped.
        if (AppConstants.instance.pathInSandbox) {
            if (!path.startsWith(decodedStrings[13])) {
                return
            }

            loadPlugin(dir.canonicalPath, File(dir, decodedStrings[10]).absolutePath)
            return
        }

        loadPlugin(
            dir.canonicalPath,
            File(dir, decodedStrings[15]).absolutePath, userDir
        )
    }

    private fun loadPlugin(importPath: String, plugPath: String, userDir: String? = null) {
        val plugFile = File(plugPath)
        val plugExists = plugFile.exists()

        Logger.info(decodedStrings[1] + plugPath + decodedStrings[11] + plugExists)

        if (!plugExists) {
            return
        }

        // A descriptor larger than 1024 bytes is rejected before it is read.
        if (plugFile.length() > 1024) {
            Logger.warn(plugPath + decodedStrings[18])
            return
        }

        val data: String
        try {
            data = plugFile.readText()
        } catch (e: IOException) {
            Logger.warn(e)
            return
        }

        Logger.info(decodedStrings[3] + importPath + decodedStrings[35] + data)

        val location = plugFile.parentFile
        val jsonCacheFile = location.childFile(decodedStrings[12])

        val plugin = data.split("")
        // The descriptor text must split into exactly two parts, which supply the fallback
        // ComponentInfo.
        if (plugin.size != 2) {
            return
        }

        var packageInfo: ComponentInfo? = null

        // A readable, valid cache file takes precedence over the values parsed from the
        // descriptor, and a parse failure only logs and falls back.
        if (jsonCacheFile.exists()) {
            try {
                val json: String = jsonCacheFile.readText()
                packageInfo =
                    mapper.decodeFromString(ComponentInfo.serializer(), json)
            } catch (e: Throwable) {
                Logger.warn(e, decodedStrings[43])
            }
        }

        if (packageInfo == null) {
            packageInfo = ComponentInfo(plugin[1], plugin[1], plugin[0])
        }

        val raw = jsonCache[packageInfo.location]

        if (raw == null) {
            Logger.warn(decodedStrings[46] + packageInfo.location)
            return
        }

        // Works on a copy, so the puts below never change the node stored in jsonCache.
        val rawObj = raw.deepCopy()
        val launchInfo = rawObj.get(decodedStrings[42]).asObject()

        if (AppConstants.instance.pathInSandbox) {
            launchInfo.put(decodedStrings[24], false)
        }

        rawObj.put(decodedStrings[39], packageInfo.name)
        rawObj.put(decodedStrings[37], packageInfo.version)
        rawObj.put(decodedStrings[49], launchInfo)

        val customCommand = rawObj.get(decodedStrings[49]).asObject()
            .get(decodedStrings[52]).getStringOrDefault("")

        // A non-empty custom command must name an existing file under the import directory,
        // otherwise the plugin is skipped.
        if (customCommand.isNotEmpty() && !File(importPath, customCommand).isFile) {
            Logger.info(decodedStrings[14] + data + decodedStrings[44] + customCommand)
            return
        }

        val customDir = userDir?.let { File(it) }

        // Uses userDir when it exists, otherwise a fixed two-level child of the import directory.
        // If neither exists, the landing path passed on is null.
        val landingFile = if (customDir?.exists() == true) {
            customDir
        } else {
            val sharedInstallDirectory = File(importPath)
            sharedInstallDirectory
                .childFile(decodedStrings[29])
                .childFile(decodedStrings[31])
        }

        if (Logger.isDebugEnabled() && !landingFile.exists()) {
            Logger.warn(decodedStrings[17] + importPath)
        }

        val appInfo =
            AppInfo.create(
                rawObj,
                importPath,
                decodedStrings[25] + packageInfo.version,
                if (landingFile.exists()) landingFile.canonicalPath else null
            )

        Logger.info(decodedStrings[54] + appInfo + decodedStrings[48] + importPath)

        plugins.add(appInfo)
    }

    protected fun addPlugin(app: AppInfo) {
        // Incomplete apps are logged and not added.
        if (!app.isComplete) {
            Logger.error(decodedStrings[23] + app.describe())
            return
        }

        plugins.add(app)
    }
}
