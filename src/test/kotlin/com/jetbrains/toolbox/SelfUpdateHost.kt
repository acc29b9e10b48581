// Runs in a JVM of its own: starts the program in the folder its first argument names, as the launcher does, and has
// the program's UpdateService start the new build in the folder the second argument names, the step that ends its
// self-update. The install before that step can't give a build that starts while the tables hold placeholders
// (EntryFactory writes its single-path flag under AppInfo's key for the location). Ends with 3 if the program doesn't.
package com.jetbrains.toolbox

import com.jetbrains.toolbox.entry.ToolboxEntry
import com.jetbrains.toolbox.interop.background.NativeGuiPump
import example.provideFolders
import java.io.File
import kotlin.system.exitProcess

fun main(args: Array<String>) {
    provideFolders(File(args[0]).absoluteFile)
    val service = (ToolboxEntry.startToolbox(arrayOf()) as NativeGuiPump).getController()!!.getServices()
    val ai = table(AppInfo::class.java)
    val manifest = table(ManifestNode::class.java)[1] to table(Session::class.java)[30]
    val build = AppInfo(AppInfo2(TestInputs.itemJson("new build", "99", 99, manifest).put(ai[5], args[1]).put(ai[6], args[1])))
    UpdateService::class.java.getDeclaredMethod("runInstallFor", Task::class.java, AppInfo::class.java, Boolean::class.java)
        .apply { isAccessible = true }.invoke(service, ReleaseHandle(service), build, true)
    Thread.sleep(30_000)
    exitProcess(3)
}
