package com.jetbrains.toolbox

// Points the two path properties of a tool's options file (the pair resolveCanonicalPath reads back as one
// directory) at the given directory, or removes them when there is none.
internal class PathCheckAction(private val path: String?) : (PropertiesFile) -> Unit {
    override fun invoke(properties: PropertiesFile) {
        if (path == null) {
            properties.removeProperty(strings[0])
            properties.removeProperty(strings[1])
        } else {
            properties.setProperty(strings[0], path + strings[2])
            properties.setProperty(strings[1], path + strings[3])
        }
    }

    companion object {
        private val strings: Array<String> = placeholderStrings(4)
    }
}
