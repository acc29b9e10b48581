package com.jetbrains.toolbox

// Visual Studio releases by the version number of their registry key (VisualStudioSettingsMigrator names the
// instances it finds in the registry with them).
internal object VisualStudio2022 {
    val knownVersions: Map<String, String> = mapOf(
        "8.0" to "2005",
        "9.0" to "2008",
        "10.0" to "2010",
        "11.0" to "2012",
        "12.0" to "2013",
        "14.0" to "2015",
        "15.0" to "2017",
        "16.0" to "2019",
        "17.0" to "2022",
    )
}
