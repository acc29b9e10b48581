// What the native launcher provides before it starts the backend in its JVM.
package example

import java.io.File
import java.util.Properties

/**
 * The backend reads this machine's folders from JVM properties whose names are hidden strings. The launcher answers
 * each such property the JVM doesn't define with [folder], so that everything the backend keeps stays under it.
 */
fun provideFolders(folder: File) {
    folder.mkdirs()
    val defined = System.getProperties()
    System.setProperties(object : Properties() {
        override fun getProperty(key: String): String? =
            defined.getProperty(key) ?: folder.path.takeIf { askedByBackend() }

        override fun getProperty(key: String, defaultValue: String?): String? = getProperty(key) ?: defaultValue

        override fun setProperty(key: String, value: String): Any? = defined.setProperty(key, value)

        // Only where the backend's own code calls System.getProperty
        private fun askedByBackend(): Boolean {
            val frames = Throwable().stackTrace
            val call = frames.indexOfLast { it.className == System::class.java.name && it.methodName == GET_PROPERTY }
            return call >= 0 && call + 1 < frames.size && frames[call + 1].className.startsWith(BACKEND)
        }
    })
}

private const val GET_PROPERTY = "getProperty"
private val BACKEND = com.jetbrains.toolbox.entry.ToolboxEntry::class.java.packageName.substringBeforeLast('.')
