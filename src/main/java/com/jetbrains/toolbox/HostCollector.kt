package com.jetbrains.toolbox

/**
 * Callback for [LocalFileScanner.scanDirectories]: from each desktop entry it reads the launch command and adds the
 * install directory of the launched tool (the directory above the launcher's own one) to [found].
 */
internal class HostCollector(private val found: MutableSet<String>) : (String, Map<String, String>) -> Unit {
    override fun invoke(path: String, entries: Map<String, String>) {
        val command = entries[strings[0]]?.trim() ?: return
        // The executable is the first word of the command, or the quoted part when it starts with a quote
        val executable = if (command.startsWith('"')) command.substring(1).substringBefore('"')
        else command.substringBefore(' ')
        if (executable.isEmpty()) return
        // A bare command name is looked up on the search path
        val home = AppPaths.findInPath(executable)?.canonicalFile?.parentFile?.parentFile ?: return
        found.add(home.path)
    }

    private companion object {
        // The desktop entry key that holds the command line
        private val strings: Array<String> = placeholderStrings(1)
    }
}
