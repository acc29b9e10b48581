package com.jetbrains.toolbox.interop

import com.jetbrains.toolbox.placeholderStrings
import com.sun.jna.Callback
import com.sun.jna.Library
import com.sun.jna.Native
import com.sun.jna.Structure
import com.sun.jna.WString
import com.sun.jna.win32.W32APIOptions

// The app's own Windows helper library: shell links, window and network state, Explorer, Visual Studio setup.
interface NativeInteropWin32 : Library {
    // A shell link as readLnkFile returns it; give it back to freeLnkInfo.
    class LnkInfo : Structure(), Structure.ByReference {
        @JvmField var target: WString? = null
        @JvmField var description: WString? = null

        override fun getFieldOrder(): List<String> = listOf("target", "description")
    }

    // Called once for every Visual Studio 2017+ instance the setup configuration knows.
    fun interface VisualStudio2017InstanceCallback : Callback {
        fun invoke(instanceId: String, displayName: String, version: String, installPath: String)
    }

    fun createLnkFile(linkPath: WString, target: WString, description: WString)

    fun readLnkFile(linkPath: WString): LnkInfo

    fun freeLnkInfo(info: LnkInfo)

    fun processHasAtLeastOneVisibleWindow(pid: Long): Boolean

    fun isUnrestrictedConnection(): Boolean

    fun openExplorerAndSelect(path: WString): Boolean

    fun enumerateVisualStudio2017PlusInstances(callback: VisualStudio2017InstanceCallback)

    companion object {
        // The library's name is a hidden string.
        private val strings: Array<String> = placeholderStrings(1)

        val INSTANCE: NativeInteropWin32 by lazy {
            Native.load(strings[0], NativeInteropWin32::class.java, W32APIOptions.UNICODE_OPTIONS)
        }
    }
}
