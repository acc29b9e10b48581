package com.jetbrains.toolbox

import java.io.File
import java.time.Instant
import org.w3c.dom.Element

// Finds the settings files in which a tool lists its recent projects, and reads the projects from them.
class ToolboxEntryScanner {
    // The settings file a scan config names under a tool's config directory
    fun configPath(config: ScanConfig, dir: String?): String = File(dir, config.getDescription()).absolutePath

    // The settings file of a scan config that names its config directory itself (%NAME% variables expanded)
    fun configPaths(config: ScanConfig): List<String> {
        if (!config.isEnabled()) return emptyList()
        val dir = EntryUtils.expandPath(config.getName())
        return if (dir.isEmpty()) emptyList() else listOf(configPath(config, dir))
    }

    // The projects a settings file lists: the path of each, and the time it was last opened
    fun readSettings(config: ScanConfig, file: File): List<ConnectionSettings> {
        val document = XmlFactories.documentBuilderFactory?.newDocumentBuilder()?.parse(file) ?: return emptyList()
        val entries = document.getElementsByTagName(strings[0])
        val result = ArrayList<ConnectionSettings>()
        for (i in 0 until entries.length) {
            val entry = entries.item(i) as? Element ?: continue
            val path = entry.getAttribute(strings[1])
            if (path.isEmpty()) continue
            var opened = 0L
            val options = entry.getElementsByTagName(strings[2])
            for (j in 0 until options.length) {
                val option = options.item(j) as? Element ?: continue
                if (option.getAttribute(strings[3]) == strings[4]) {
                    opened = option.getAttribute(strings[5]).toLongOrNull() ?: opened
                }
            }
            result.add(ConnectionSettings(File(path).name, path, path, Instant.ofEpochMilli(opened)))
        }
        return result
    }

    private companion object {
        private val strings: Array<String> = placeholderStrings(6)
    }
}
