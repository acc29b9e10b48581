/*
 * Wraps Win32 calls made through JNA for the desktop app. It builds a child-process environment
 * from the user's default block, quotes command lines and launches programs through the shell, and
 * keeps Start-menu shortcuts. It also reads and writes registry values in a chosen hive and 32- or
 * 64-bit view, lists running executable paths and pulls large icons out of PE binaries. All table
 * text comes from a string table decoded once when the object initializes. The registry helpers
 * log Win32 failures and return empty results instead of throwing.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.interop.NativeInteropWin32
import com.jetbrains.toolbox.interop.Win32Psapi
import com.jetbrains.toolbox.interop.Win32Userenv
import com.sun.jna.Native
import com.sun.jna.Pointer
import com.sun.jna.WString
import com.sun.jna.platform.win32.Advapi32
import com.sun.jna.platform.win32.Advapi32Util
import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.Shell32
import com.sun.jna.platform.win32.Shell32Util
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinError
import com.sun.jna.platform.win32.WinNT
import com.sun.jna.platform.win32.WinReg
import com.sun.jna.platform.win32.KnownFolders
import com.sun.jna.ptr.IntByReference
import com.sun.jna.ptr.PointerByReference
import com.kichik.pecoff4j.io.PEParser
import com.kichik.pecoff4j.resources.GroupIconDirectory
import com.kichik.pecoff4j.util.ResourceHelper
import org.tinylog.kotlin.Logger
import java.io.File
import java.nio.charset.Charset
import java.nio.file.Files
import java.util.LinkedHashMap

// VisualStudioSettingsMigrator reads the registry through this object under the name WindowsRegistry.
typealias WindowsRegistry = WindowsIntegration

object WindowsIntegration {

    /**
     * This must stay the first property, because appName and envWhitelist index it during object
     * initialization; declared after them, it would still be null when they read it.
     */
    private val strings: Array<String> = decodeStrings()

    /**
     * ShellExecute receives this as its show command.
     */
    private val SW_SHOWNORMAL
        get() = 1

    private val appName = strings[0]

    // Variables of the current process that override the user's default environment.
    private val envWhitelist = listOf(
            strings[81], strings[51], strings[40], strings[7],
            strings[2], strings[46], strings[94], strings[29],
            strings[33], strings[11], strings[73], strings[4],
            strings[34], strings[101], strings[61], strings[21],
            strings[19], strings[84], strings[68], strings[72],
            strings[67], strings[93], strings[89]
    )

    /**
     * The resolver runs on the first read of charset and its result is cached; Kotlin's default
     * lazy mode is synchronized, so concurrent first reads run it once.
     */
    private val charsetLazy: Lazy<Charset> = lazy {
        ConsoleCharsetResolver()
    }

    /** Returns the user's default environment, with the listed variables taken from the current process. */
    fun collectEnvironment(): Map<String, String> {
        // The LinkedHashMap keeps the order of the user block. A listed process variable
        // overwrites a same-named entry in its existing position, or is appended if it is absent.
        // Exceptions from readUserEnvironment propagate to the caller.
        val result = LinkedHashMap<String, String>()
        result.putAll(readUserEnvironment())
        System.getenv().forEach {
            if (it.key in envWhitelist) result[it.key] = it.value
        }
        return result
    }

    /**
     * Reads the current user's environment block via the Win32 userenv API.
     */
    private fun readUserEnvironment(): Map<String, String> {
        val token = WinNT.HANDLEByReference()
        // A failure here throws before anything has been allocated, so no cleanup is needed.
        if (!Advapi32.INSTANCE.OpenProcessToken(Kernel32.INSTANCE.GetCurrentProcess(), WinNT.TOKEN_READ, token))
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())

        val envBlockPtr = PointerByReference()
        // Passing false for inheritance builds the block only from the user's defaults, not from
        // this process's variables; collectEnvironment adds those back selectively.
        if (!Win32Userenv.INSTANCE.CreateEnvironmentBlock(envBlockPtr, token.value, false))
            throw Win32Exception(Kernel32.INSTANCE.GetLastError())

        // once the block has been read completely, a failure to close the token is logged with its own message
        var closeTokenMessage = strings[14]
        return try {
            val result = LinkedHashMap<String, String>()
            var entry = envBlockPtr.value
            // The block is a run of NUL-terminated UTF-16 strings ended by an empty string. For
            // "A=1\0B=2\0\0", the first entry has length 3, so 6 bytes are read and the pointer
            // advances 8 bytes to "B=2"; the following zero unit stops the loop.
            while (entry.getShort(0) != 0.toShort()) {
                val length = wideStringLength(entry)
                val bytes = entry.getByteArray(0, length * 2)
                val line = String(bytes, Charsets.UTF_16LE)

                // Lines without '=' are logged and skipped rather than failing the whole read.
                if (!line.contains('=')) {
                    Logger.error(strings[66] + line)
                } else {
                    // The split is at the first '=', so "X=a=b" gives key "X" and value "a=b"; a
                    // repeated key keeps the later value.
                    result[line.substringBefore('=')] = line.substringAfter('=')
                }
                entry = entry.share((length * 2 + 2).toLong())
            }
            closeTokenMessage = strings[86]
            result
        } finally {
            // Both handles are released whether parsing succeeded or threw. Each release has its
            // own try, so a failure in one neither skips the other nor replaces the returned map
            // or the original exception.
            try {
                Kernel32Util.closeHandleRef(token)
            } catch (e: Throwable) {
                Logger.error(e, closeTokenMessage + e.message)
            }
            try {
                if (!Win32Userenv.INSTANCE.DestroyEnvironmentBlock(envBlockPtr.value)) {
                    throw Win32Exception(Kernel32.INSTANCE.GetLastError())
                }
            } catch (e: Throwable) {
                Logger.error(e, strings[14] + e.message)
            }
        }
    }

    /**
     * Counts the 16-bit units before the terminating NUL, reading two bytes per step; "A=1\0"
     * gives 3, and the terminator is not counted.
     */
    private fun wideStringLength(pointer: Pointer): Int {
        var size = 0L
        while (pointer.getShort(size * 2) != 0.toShort()) size++
        return size.toInt()
    }

    /** Returns the shell folder in which shortcuts are created. */
    private fun getShortcutsFolder(): File {
        // FOLDERID_Programs is the current user's Start Menu Programs folder.
        return File(Shell32Util.getKnownFolderPath(KnownFolders.FOLDERID_Programs))
    }

    private fun needsQuoting(arg: String): Boolean {
        // Only a space, a double quote, a newline or a tab triggers quoting; any other argument
        // passes through unchanged.
        return arg.contains(' ') || arg.contains('"') || arg.contains('\n') || arg.contains('\t')
    }

    @Suppress("MagicNumber")
    internal fun quoteArgument(arg: String): String {
        // An empty argument is answered from the table before needsQuoting, which would return
        // false for it and let it vanish from the joined line.
        if (arg.isEmpty()) return strings[18]
        if (!needsQuoting(arg)) return arg

        return buildString {
            // need to quote and escape the arg
            append('"')
            val len = arg.length
            var i = 0
            // Each pass consumes a run of n backslashes and then one character. The repeat count
            // used is 2n when the run ends the argument, 2n+1 when a quote follows, and n
            // otherwise. For a\"b, the run before the quote has n = 1, so the count is 3.
            while (i < len) {
                var escapedSlashes = 0
                while (i < len && arg[i] == '\\') {
                    escapedSlashes++
                    i++
                }
                if (i == len) {
                    append("".repeat(escapedSlashes * 2))
                } else if (arg[i] == '"') {
                    append("".repeat(escapedSlashes * 2 + 1))
                    append('"')
                } else {
                    append("".repeat(escapedSlashes))
                    append(arg[i])
                }
                // This skips the character just appended; after a trailing run, i moves past len
                // and the loop ends.
                i++
            }
            append('"')
        }
    }

    /**
     * Joins command line arguments on Windows.
     */
    fun joinArguments(args: List<String>): String {
        // Each argument is quoted on its own and they are joined with single spaces; an empty list
        // gives an empty string.
        return args.joinToString(" ", transform = ::quoteArgument)
    }

    fun shellExecute(executable: File, args: List<String>, workingDirectory: File) {
        val allArgs = listOf(executable.path) + args
        // The log shows the executable as the first argument, but ShellExecute takes the file
        // separately, so only args are passed as parameters.
        Logger.info(strings[70] + joinArguments(allArgs) + strings[38] + workingDirectory)

        Shell32.INSTANCE.ShellExecute(null, strings[10], executable.path, joinArguments(args), workingDirectory.path, SW_SHOWNORMAL)
    }

    fun createShortcut(
            name: String,
            description: String,
            target: String
    ) {
        try {
            val startMenu = getShortcutsFolder()
            // mkdirs does nothing when the folder already exists; the folder name is the same
            // table entry that ensureRegistryEntry writes as a value name.
            childFile(startMenu, strings[74]).mkdirs()

            // If name already resolves to an existing file, that file is rewritten in place;
            // otherwise the link is placed via childFile(startMenu, name).
            val existingLinkFile = File(name)
            val resultLinkName = if (existingLinkFile.exists()) {
                existingLinkFile
            } else {
                childFile(startMenu, name)
            }

            val existingDesc = readShortcut(resultLinkName)
            // The link is skipped only when both target and description match; a missing or
            // unreadable link gives null, so it is rewritten.
            if (existingDesc != null && existingDesc.target == target && existingDesc.description == description) return

            NativeInteropWin32.INSTANCE.createLnkFile(
                    WString(resultLinkName.absolutePath), WString(target), WString(description)
            )
        } catch (t: Throwable) {
            // Every failure, native ones included, is logged with the target and not rethrown, so
            // callers cannot tell whether the link exists.
            Logger.error(t, strings[75] + target)
        }
    }

    fun deleteShortcut(name: String) {
        // A missing file is not an error; I/O failures propagate, unlike in createShortcut.
        Files.deleteIfExists(childFile(getShortcutsFolder(), name).toPath())
    }

    fun readShortcut(file: File): TargetDescription? {
        if (!file.exists()) return null
        return try {
            val link = NativeInteropWin32.INSTANCE.readLnkFile(WString(file.absolutePath))
            val target = link.target?.toString()
            // A link without a description gets a fixed table entry, so the comparison in
            // createShortcut sees a non-null value.
            val description = link.description?.toString() ?: strings[22]
            // The native structure is released only after target and description have been copied
            // into Kotlin strings.
            NativeInteropWin32.INSTANCE.freeLnkInfo(link)
            // A link with no usable target counts as absent, so createShortcut will recreate it.
            if (target.isNullOrEmpty()) return null
            TargetDescription(target, description)
        } catch (t: Throwable) {
            Logger.error(t, strings[59] + file)
            null
        }
    }

    fun registerStartup() {
        if (!AppConstants.platform.windows) return
        // The app name is the shortcut name, and the data directory path is the target.
        createShortcut(appName, strings[90], AppConstants.platform.dataDir.path)
    }

    fun unregisterStartup() {
        // Unlike registerStartup, this has no platform check.
        deleteShortcut(appName)
    }

    fun ensureRegistryEntry() {
        if (!AppConstants.platform.windows) return

        val entryValue = "" + AppConstants.platform.dataDir.path + strings[35]
        // A missing or unreadable value comes back as an empty string, which differs from a
        // non-empty entryValue, so the value is then written.
        val registryValue = readRegistryString(RegistryHive.RegistryHive_HKCU, strings[82], strings[56], false)

        if (entryValue != registryValue) {
            writeRegistryString(
                RegistryHive.RegistryHive_HKCU, strings[77], strings[74], entryValue, false
            )
        }
    }

    fun removeRegistryEntry() {
        if (!AppConstants.platform.windows) return

        val registryValue = readRegistryString(RegistryHive.RegistryHive_HKCU, strings[77], strings[74], false)
        // An empty result covers both a missing and an unreadable value; an existing value with
        // empty text is also left alone.
        if (registryValue.isNotEmpty()) {
            deleteRegistryValue(
                RegistryHive.RegistryHive_HKCU, strings[77], strings[74]
            )
        }
    }

    /**
     * Reads a string value from a registry hive.
     */
    fun readRegistryString(
        hive: RegistryHive,
        path: String,
        name: String,
        view32Bit: Boolean = false
    ): String {
        return try {
            val key = WinReg.HKEYByReference()
            // KEY_READ is combined with one WOW64 flag that picks the 32-bit or 64-bit registry
            // view.
            val status = Advapi32.INSTANCE.RegOpenKeyEx(
                hive.hkey,
                path, 0, WinNT.KEY_READ or if (view32Bit) (WinNT.KEY_WOW64_32KEY) else (WinNT.KEY_WOW64_64KEY),
                key
            )
            // The exception is caught below, so a missing key is logged and yields an empty
            // string.
            if (status != WinError.ERROR_SUCCESS) throw Win32Exception(status)
            try {
                (Advapi32Util.registryGetValue(key.value, "", name) ?: "").toString()
            } finally {
                // The key is closed even when reading the value throws. Only Win32Exception is
                // caught; other exceptions propagate.
                Advapi32Util.registryCloseKey(key.value)
            }
        } catch (t: Win32Exception) {
            Logger.warn(strings[57] + hive.name + '\\' + path + strings[42] + name + strings[23] + t.message)
            ""
        }
    }

    /**
     * Writes a string value into a registry hive.
     */
    fun writeRegistryString(
        hive: RegistryHive,
        path: String,
        name: String,
        value: String,
        view32Bit: Boolean = false
    ) {
        try {
            val accessBits = if (view32Bit) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY
            // Creating the key first makes sure it exists before the value is set. The same view
            // flag goes to both calls so they address the same key.
            Advapi32Util.registryCreateKey(hive.hkey, path, accessBits)
            Advapi32Util.registrySetStringValue(hive.hkey, path, name, value, accessBits)
        } catch (t: Win32Exception) {
            // Failures are only logged, so callers get no signal that the write did not happen.
            Logger.warn(strings[20] + hive.name + '\\' + path + strings[25] + name + strings[3] + t.message)
        }
    }

    fun deleteRegistryKey(
        hive: RegistryHive,
        path: String
    ) {
        try {
            // There is no view parameter here, so the key is deleted through the library's default
            // view.
            Advapi32Util.registryDeleteKey(hive.hkey, path)
        } catch (t: Win32Exception) {
            Logger.warn(strings[97] + hive.name + '\\' + path + strings[9] + t.message)
        }
    }

    fun deleteRegistryValue(
        hive: RegistryHive,
        path: String,
        name: String
    ) {
        try {
            Advapi32Util.registryDeleteValue(hive.hkey, path, name)
        } catch (t: Win32Exception) {
            Logger.warn(strings[78] + hive.name + '\\' + path + strings[25] + name + strings[3] + t.message)
        }
    }

    fun listRegistrySubkeys(hive: RegistryHive, path: String, view32Bit: Boolean = false): List<String> {
        return try {
            // A failure returns an empty list, which callers cannot tell apart from a key with no
            // subkeys.
            Advapi32Util.registryGetKeys(hive.hkey, path, if (view32Bit) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).toList()
        } catch (t: Win32Exception) {
            Logger.warn(strings[88] + hive.name + '\\' + path + strings[9] + t.message)
            emptyList()
        }
    }

    fun listRegistryValues(hive: RegistryHive, path: String, view32Bit: Boolean = false): List<String> {
        return try {
            // Only the value names are returned; the value data read alongside them is discarded.
            Advapi32Util.registryGetValues(hive.hkey, path, if (view32Bit) WinNT.KEY_WOW64_32KEY else WinNT.KEY_WOW64_64KEY).keys.toList()
        } catch (t: Win32Exception) {
            Logger.warn(strings[12] + hive.name + '\\' + path + strings[85] + t.message)
            emptyList()
        }
    }

    fun listRunningProcessPaths(): List<String> {
        if (!AppConstants.platform.windows) {
            return emptyList()
        }

        val lpidProcess = IntArray(1024)
        val cbNeeded = IntArray(1024)
        if (Win32Psapi.INSTANCE == null) return emptyList()
        // The buffer size is given in bytes: 1024 * 4 = 4096, room for 1024 process ids.
        if (Win32Psapi.INSTANCE?.EnumProcesses(lpidProcess, 1024 * Int.SIZE_BYTES, cbNeeded) != true) return emptyList()

        // Every slot is opened, including unused zero slots. OpenProcess returns null for those
        // and for processes without access, and filterNotNull drops them.
        val processHandles = lpidProcess.map {
            Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION or WinNT.PROCESS_VM_READ, false, it)
        }

        val processPaths = processHandles.filterNotNull().map { process ->
            val filename = CharArray(256)

            // If this query fails, the buffer stays zeroed, Native.toString yields "", and the
            // final filter removes it.
            Kernel32.INSTANCE.QueryFullProcessImageName(process, 0, filename, IntByReference(256))

            Kernel32.INSTANCE.CloseHandle(process)

            Native.toString(filename)
        }

        // distinct collapses several instances of one executable into a single path.
        return processPaths.distinct().filter { processPath -> processPath.isNotEmpty() }
    }

    fun hasVisibleWindow(processPid: Long): Boolean {
        return NativeInteropWin32.INSTANCE.processHasAtLeastOneVisibleWindow(processPid)
    }

    /** Extracts the biggest matching icon image from the resources of a Windows binary (.exe, .dll). Returns null if no icons found. */
    @Suppress("MagicNumber")
    fun extractIcon(executable: File): ByteArray? {
        val module = PEParser.parse(executable)
        val resources = module.imageData
        val group = resources.resourceTable ?: return null

        val icons = ArrayList<ByteArray>()
        // Resource type 14 is RT_GROUP_ICON; only the first group found is examined.
        val groupIcons = ResourceHelper.findResources(group, 14).firstOrNull() ?: return null
        val iconDirectory = GroupIconDirectory.read(groupIcons.data)
        for (i in 0 until iconDirectory.count) {
            val icon = iconDirectory.getEntry(i)
            // In an icon directory, a width and height of 0 mean 256 pixels, so only 256-pixel
            // images are collected. Type 3 below is RT_ICON.
            if (icon.width == 0 && icon.height == 0) {
                val iconData = ResourceHelper.findResources(group, 3, icon.id) ?: emptyArray()
                // When several resources share the id, the last one is used.
                val iconEntry = iconData.lastOrNull() ?: continue
                if(isPng(iconEntry.data)) {
                    icons += iconEntry.data // PNG images are kept as they are
                } else {
                    // prepend an ICO header to the bitmap data
                    val headerBytes = byteArrayOf(0, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 22, 0, 0, 0)
                    val dataBytes = iconEntry.data
                    // Writes the image size into bytes 14–17 of the single directory entry; the
                    // data starts at offset 22. For a 1000-byte bitmap, those bytes become E8 03
                    // 00 00.
                    java.nio.ByteBuffer.wrap(headerBytes, 14, 4).order(java.nio.ByteOrder.LITTLE_ENDIAN).putInt(dataBytes.size)
                    icons += headerBytes + dataBytes
                }
            }
        }
        // Picks the largest encoding by byte count; the result is null when no 256-pixel entry
        // exists.
        return icons.maxByOrNull { it.count() }
    }

    /**
     * Checks the first four bytes of the PNG signature. The array must hold at least four bytes; a
     * shorter one throws ArrayIndexOutOfBoundsException.
     */
    fun isPng(data: ByteArray): Boolean = data[0] == 0x89.toByte() && data[1] == 0x50.toByte() && data[2] == 0x4E.toByte() && data[3] == 0x47.toByte()

    val charset: Charset
        get() = charsetLazy.value

    fun registerAssociation(association: String, file: File): Boolean {
        // Writes the default value of the key for the association name, pointing at a value built
        // around that name.
        writeRegistryString(
            hive = RegistryHive.RegistryHive_HKCU,
            path =  strings[24] + association,
            name = "",
            value = strings[71] + association + strings[47],
            view32Bit = false
        )
        writeRegistryString(
            hive = RegistryHive.RegistryHive_HKCU,
            path =  strings[69] + association,
            name = strings[6],
            value = strings[99],
            view32Bit = false
        )
        // The command's default value is the executable path, quoted by joinArguments when it
        // contains a space, followed by a fixed suffix.
        writeRegistryString(
            hive = RegistryHive.RegistryHive_HKCU,
            path =  strings[69] + association + strings[36],
            name = "",
            value = joinArguments(listOf(file.path)) + strings[43],
            view32Bit = false
        )
        // Always returns true, because writeRegistryString only logs failures.
        return true
    }

    fun unregisterAssociation(association: String): Boolean {
        // Only the key under strings[69] is removed; the key written under strings[24] in
        // registerAssociation is left in place.
        deleteRegistryKey(
                hive = RegistryHive.RegistryHive_HKCU,
                path = strings[69] + association
        )
        return true
    }

    fun hasUnrestrictedConnection(): Boolean {
        // Platforms other than Windows always report an unrestricted connection.
        return if (AppConstants.platform.windows) {
            NativeInteropWin32.INSTANCE.isUnrestrictedConnection()
        } else {
            true
        }
    }

    fun getCurrentProcessPath(): String {
        return if (AppConstants.platform.windows) {
            val dwProcessId = Kernel32.INSTANCE.GetCurrentProcessId()
            val process =Kernel32.INSTANCE.OpenProcess(WinNT.PROCESS_QUERY_INFORMATION, false, dwProcessId)

            // The buffer holds 260 characters. QueryFullProcessImageName replaces lpdwSize with
            // the number of characters written, without the NUL, so the String takes exactly that
            // many; "C:\a\b.exe" gives 10.
            val nSize = 260
            val szFileName = CharArray(nSize)
            val lpdwSize = IntByReference(szFileName.size)

            Kernel32.INSTANCE.QueryFullProcessImageName(process, 0, szFileName, lpdwSize)
            Kernel32.INSTANCE.CloseHandle(process)
            String(szFileName, 0, lpdwSize.value)
        } else {
            ""
        }
    }

    fun revealInExplorer(fullPath: String): Boolean {
        return if (AppConstants.platform.windows) {
            NativeInteropWin32.INSTANCE.openExplorerAndSelect(WString(fullPath))
        } else {
            false
        }
    }

    /** Decodes the string table used throughout this object. */
    private fun decodeStrings(): Array<String> {
        // The table has 105 slots. The second block is written from the index where the first
        // stopped, so their entries stay contiguous.
        val table = arrayOfNulls<String>(105)
        val count = decodeBlock(table, 0, "", '\''.toInt(), 65)
        decodeBlock(table, count, "", 0x10, 36)
        @Suppress("UNCHECKED_CAST")
        return table as Array<String>
    }

    // Each entry after the first is preceded by a character holding its length.
    private fun decodeBlock(table: Array<String?>, start: Int, block: String, firstLength: Int, key: Int): Int {
        var count = start
        var position = 0
        var length = firstLength
        if (block.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
        while (true) {
            // Each entry is the next length characters, prepared and then unmasked with this
            // block's key.
            table[count++] = unmask(key, prepareChars(block.substring(position, position + length)))
            position += length
            if (position >= block.length) return count
            // After the first entry, the character following each entry gives the next entry's
            // length; decoding ends once the position reaches the block's end.
            length = block[position].toInt()
            position++
        }
    }

    private fun prepareChars(s: String): CharArray {
        val chars = s.toCharArray()
        // A one-character entry gets an extra xor with 0x4f before the shared unmasking.
        if (chars.size < 2) chars[0] = (chars[0].toInt() xor 0x4f).toChar()
        return chars
    }

    private fun unmask(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            // The mask cycles through seven values by index mod 7, and each is xored with the
            // block key; since xor undoes itself, applying the same sequence restores the
            // characters.
            val mask = when (index % 7) {
                0 -> 98
                1 -> 82
                2 -> 67
                3 -> 77
                4 -> 108
                5 -> 49
                else -> 79
            }
            chars[index] = (chars[index].toInt() xor (key xor mask)).toChar()
        }
        // Interning makes equal decoded strings share one instance.
        return String(chars).intern()
    }
}
