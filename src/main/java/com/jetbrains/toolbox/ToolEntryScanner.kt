package com.jetbrains.toolbox

import java.io.File

// The Visual Studio integrations installed on this machine (Windows only): one per directory of the installations
// folder, whose name tells the product's short name, the Visual Studio version (major, minor), the hive and the wave.
internal object ToolEntryScanner {
    private val strings: Array<String> = placeholderStrings(3)

    val entries: List<VsInstance>
        get() {
            if (!PlatformInfo2.windows) return emptyList()
            val root = File(AppPaths.dataPath).childFile(strings[0]).childFile(strings[1])
            val pattern = Regex(strings[2])
            val dirs = root.listFiles() ?: return emptyList()
            return dirs.filter { it.isDirectory }.mapNotNull { dir ->
                val groups = pattern.matchEntire(dir.name)?.groupValues ?: return@mapNotNull null
                if (groups.size < 6) return@mapNotNull null
                val version = groups[2].toIntOrNull() ?: return@mapNotNull null
                val minor = groups[3].toIntOrNull() ?: return@mapNotNull null
                val wave = groups[5].toIntOrNull() ?: return@mapNotNull null
                VsInstance(dir, version, minor, groups[1], groups[4], wave)
            }
        }
}
