/*
 * Process-wide singleton that reports the platform the code runs on. It holds OS and architecture
 * labels picked from the JNA Platform checks, the process id, and environment values captured
 * once. Its data directory and charset defer to WindowsIntegration on Windows. Every label and
 * every property or variable name it reads comes from the private string table built in the first
 * init block, so that block must stay above every member that indexes strings. Initializers run in
 * declaration order, which is why the later init block overrides tmpDir.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.LibC
import com.sun.jna.Platform
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.charset.Charset

// Other callers name this object AppConstants / Platform / SystemInfo.
typealias AppConstants = PlatformInfo2
typealias Platform = PlatformInfo2
typealias SystemInfo = PlatformInfo2

object PlatformInfo2 {

    private val strings: Array<String>

    init {
        // Decodes the string table: two encoded blocks, the first with key 112, the second with key 68
        val decoded = arrayOfNulls<String>(18)
        var index = 0
        var block = ""
        var blockEnd = block.length
        var partLength = 5
        var start = -1
        var key = 112
        var lastBlock = false
        // Parts are walked as in the installer's table: each part's length is read from the char
        // after the previous part, and both blocks here start with parts of length 5.
        if (block.isEmpty()) placeholderStrings(18).copyInto(decoded) else while (true) {
            start++
            decoded[index++] = decode(key, prepare(block.substring(start, start + partLength)))
            start += partLength
            if (start < blockEnd) {
                partLength = block[start].code
                continue
            }
            if (lastBlock) break
            block = ""
            blockEnd = block.length
            partLength = 5
            start = -1
            key = 68
            lastBlock = true
        }
        @Suppress("UNCHECKED_CAST")
        val result = decoded as Array<String>
        this.strings = result
    }

    /**
     * The setter is private, and the value set here is replaced by strings[13] when the second
     * init block runs.
     */
    var tmpDir = strings[8]
        private set

    /**
     * An OS that is none of the three throws IllegalStateException while the object initializes,
     * so first use of PlatformInfo2 fails there.
     */
    val osName = if (Platform.isLinux())
        strings[10]
    else if (Platform.isMac())
        strings[0]
    else if (Platform.isWindows())
        strings[17]
    else throw IllegalStateException(strings[15])

    /**
     * Unlike osName, an unknown OS falls back to strings[5] instead of throwing.
     */
    val archName = if (Platform.isLinux())
        strings[2]
    else if (Platform.isMac())
        strings[16]
    else if (Platform.isWindows())
        strings[14]
    else strings[5]

    val pid = ProcessHandle.current().pid()

    init {
        tmpDir = strings[13]
    }

    fun readSystemProperty() = System.getProperty(strings[11])

    val macOs = Platform.isMac()
    val linux = Platform.isLinux()
    val windows = Platform.isWindows()

    // Forms the callers use for the object and its flags
    val instance get() = this
    val platform get() = this
    val current get() = this
    val isMacOs get() = macOs
    val isLinux get() = linux
    val isWindows get() = windows

    /**
     * A new Version is built from the system property on each access.
     */
    val systemPath get() = Version(readSystemProperty())
    /**
     * The environment variables in this object are read once, at initialization, and a missing
     * variable becomes an empty string.
     */
    val sessionEnv: String = System.getenv(strings[7]) ?: ""

    /**
     * Only Linux queries glibc through JNA; any throwable is logged and turns into an empty
     * string, as on other systems.
     */
    val libcVersion get() = if (linux) {
        try {
            LibC.INSTANCE.gnu_get_libc_version()
        } catch (e: Throwable) {
            Logger.error(e, strings[4])
            ""
        }
    } else ""

    private val userEnv: String = System.getenv(strings[6]) ?: ""
    fun isEnabled() = userEnv.isNotEmpty()
    fun defaultAutoStart() = true
    private val pathEnv: String = System.getenv(strings[1]) ?: ""
    /**
     * Fixed at initialization, from whether the captured strings[1] variable contains strings[12].
     */
    val pathInSandbox = pathEnv.contains(strings[12])

    /**
     * Recomputed on each access, with Windows asking WindowsIntegration for the current process
     * path.
     */
    val dataDir get() = if (windows) File(WindowsIntegration.getCurrentProcessPath()) else AppPaths.installDir
    val charset get() = if (windows) WindowsIntegration.charset else Charset.defaultCharset()

    // Session.launchDirect starts an app bundle through the macOS launcher
    fun supportsDirectLaunch() = macOs

    // The tray icon is a freedesktop StatusNotifierItem (D-Bus), found on Linux desktops
    fun supportsStatusNotifier() = linux

    // Guards the channel that scans the Windows registry (LocalEntryScanner)
    fun supportsLocalEntryScan() = windows

    /**
     * Same rule as the installer's prepare: a one-char part gets an extra XOR, here with 0x59.
     */
    private fun prepare(s: String): CharArray {
        val chars = s.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x59).toChar()
        }
        return chars
    }

    /**
     * Same position-cycled XOR as the installer's decode, with its own seven masks.
     */
    private fun decode(key: Int, chars: CharArray): String {
        var position = 0
        while (chars.size > position) {
            val mask = when (position % 7) {
                0 -> 123
                1 -> 101
                2 -> 45
                3 -> 74
                4 -> 93
                5 -> 63
                else -> 89
            }
            chars[position] = (chars[position].code xor (key xor mask)).toChar()
            position++
        }
        return String(chars).intern()
    }
}
