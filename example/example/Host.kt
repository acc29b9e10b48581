// What the native launcher provides before it starts the backend in its JVM.
package example

import com.jetbrains.toolbox.AppPaths
import com.jetbrains.toolbox.PlatformInfo2
import java.io.File
import java.util.Properties

/**
 * The backend reads this machine's folders from JVM properties that AppPaths names by hidden strings of its table.
 * The launcher answers those folder properties with folders in [folder]: the home folder is one of its own, because
 * AppPaths appends its folder names straight onto the home folder's path. The only other property it answers is the
 * system version PlatformInfo2 reads (the start can't go on without one; its name is hidden, so it stays blank).
 */
fun provideFolders(folder: File) {
    val home = File(folder, "home").apply { mkdirs() }
    val defined = System.getProperties()
    System.setProperties(object : Properties() {
        override fun getProperty(key: String): String? = defined.getProperty(key) ?: answer(key)

        override fun getProperty(key: String, defaultValue: String?): String? = getProperty(key) ?: defaultValue

        override fun setProperty(key: String, value: String): Any? = defined.setProperty(key, value)

        // Only the asking class's own names: the other tables' placeholders are the same digits. A table is read
        // while its class asks (a first field), so that reading it doesn't start the class before the properties are here.
        private fun answer(key: String): String? {
            val frames = Throwable().stackTrace
            val call = frames.indexOfLast { it.className == System::class.java.name && it.methodName == GET_PROPERTY }
            val caller = frames.getOrNull(call + 1)?.className.takeIf { call >= 0 }
            return when {
                caller == AppPaths::class.java.name -> names(AppPaths::class.java).let { paths ->
                    when (key) {
                        paths[14] -> home.path // userHomeDir
                        paths[15], paths[24], paths[45] -> folder.path // parentDir (on macOS two levels up) and launcherDir
                        else -> null
                    }
                }
                caller == PlatformInfo2::class.java.name && key == names(PlatformInfo2::class.java)[11] -> ""
                else -> null
            }
        }
    })
}

@Suppress("UNCHECKED_CAST")
private fun names(owner: Class<*>): Array<String> =
    owner.getDeclaredField("strings").apply { isAccessible = true }.get(null) as Array<String>

private const val GET_PROPERTY = "getProperty"
