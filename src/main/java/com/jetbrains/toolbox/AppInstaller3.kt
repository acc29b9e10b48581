/*
 * Installs the application by copying baseDir into a temporary path next to the target, deleting
 * the old target and renaming the copy into place, then passing the outcome to elevateAndRun.
 * Every message, file name and program name comes from strings11, a table the companion decodes
 * once from packed literals. finishInstall either reinstalls from updateState and throws when
 * baseDir lies outside the resolved install location, or runs shellRunner.install, before the base
 * class finish. Other overrides pick helper programs found on the PATH and dispatch reset by a
 * desktop session variable.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

class AppInstaller3 : InstallerBase {
  companion object {
    /**
     * Built once when the class loads; code below refers to entries only by index.
     */
    private val strings11: Array<String> = decodeStrings()
    private val shellRunner = LauncherSetup()

    // Each packed literal holds length-prefixed chunks; every chunk decodes to one string.
    private fun decodeStrings(): Array<String> {
      // Holds 58 slots, filled in order across both literals by the shared count.
      val result = arrayOfNulls<String>(58)
      var count = 0
      for ((packed, firstLength, key) in listOf(Triple("", 5, 23), Triple("", 3, 43))) {
        var length = firstLength
        var pos = 0
        if (packed.isEmpty()) return placeholderStrings(58)
        while (true) {
          // The first chunk's length comes from the Triple; after that the character at pos gives
          // the next length and is skipped. For example, with length 5, chars 0 to 4 form a chunk,
          // char 5 holds the next length, and that chunk starts at 6.
          result[count++] = decode(key, prepare(packed.substring(pos, pos + length)))
          pos += length
          if (pos >= packed.length) break
          length = packed[pos].code
          pos++
        }
      }
      @Suppress("UNCHECKED_CAST")
      return result as Array<String>
    }

    private fun prepare(chunk: String): CharArray {
      val chars = chunk.toCharArray()
      if (chars.size < 2) {
        // Single-character chunks get an extra xor with 0x60 before the keyed mask is applied.
        chars[0] = (chars[0].code xor 0x60).toChar()
      }
      return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
      for (index in chars.indices) {
        // The mask repeats every seven characters and is combined with the literal's key; index 8
        // gives 8 % 7 = 1, so mask 120.
        val mask = when (index % 7) {
          0 -> 103
          1 -> 120
          2 -> 34
          3 -> 11
          4 -> 48
          5 -> 55
          else -> 96
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
      }
      return String(chars).intern()
    }
  }

  private val baseDir: String

  /**
   * baseDir comes from the environment variable named by strings11[10], falling back to
   * AppPaths.installDir.
   */
  constructor(arguments: ArgumentList, rootDir: File, baseDir: String = System.getenv(strings11[10]) ?: AppPaths.installDir.absolutePath) : super(
    arguments,
    rootDir) {
    this.baseDir = baseDir
  }

  override fun installFrom(archivePath: String) {
    val targetInstallFile = resolveInstallFile()
    targetInstallFile.mkdir()
    val target: String = if (archivePath.isNotEmpty()) {
      // Waits while a process matches archivePath: six rounds of 500 take wait from 3000 to 0, so
      // at most six one-second sleeps.
      var wait = 3000
      while (wait > 0) {
        val isRunning = ToolboxProcessManager.findMatchingEntry(listOf(archivePath))
        if (!isRunning) break
        Thread.sleep(1000)
        wait -= 500
      }
      archivePath
    }
    else targetInstallFile.childFile(AppPaths.installDir.name).absolutePath
    Logger.info(strings11[55] + target)
    val tmpDir = target + strings11[40]
    var result = true // copy and rename success flag
    try {
      // The copy goes to target plus a suffix, with overwrite enabled, so the old target stays
      // untouched until the copy succeeds.
      File(baseDir).copyRecursively(File(tmpDir), true)
    }
    catch (e: Throwable) {
      Logger.error(strings11[18] + baseDir + strings11[9] + tmpDir)
      result = false
    }

    val targetFile = File(target)
    // The old target is deleted only after a successful copy, and the rename is tried only after a
    // successful delete.
    if (result && targetFile.exists()) {
      result = targetFile.deleteRecursively()
      if (!result) {
        Logger.error(strings11[19] + target)
      }
    }

    if (result) {
      result = File(tmpDir).renameTo(targetFile)
      if (!result) {
        Logger.error(strings11[23] + tmpDir + strings11[13] + target)
      }
    }
    targetFile.setExecutable(true)
    // elevateAndRun gets the result before the failure is thrown, so it runs on both outcomes.
    elevateAndRun(resolveInstallFile(), result)
    if (!result) throwWithMessage(strings11[54])
  }

  override fun cancel() {
    val file = AppPaths.toolsDir.childFile(strings11[51])
    notifyFinished(false)
    file.delete()
  }

  override fun finishInstall(success: Boolean) {
    // When updateState reports flag six, nothing here runs, including the base finish.
    if (!updateState.hasFlagSix()) {
      if (!baseDir.startsWith(resolveInstallFile().absolutePath)) {
        Logger.info(strings11[1])
        // Reinstalling then throwing means super.finishInstall is reached only on the shellRunner
        // branch.
        installFrom(updateState.getStringValue())
        throw ToolboxError(strings11[3])
      }
      else {
        shellRunner.install()
      }
      super.finishInstall(success)
    }
  }

  private fun resolveInstallFile(): File {
    val cache = AppPaths.cacheDir.childFile(strings11[56])
    return try {
      // Resolves links; if the path cannot be resolved, the unresolved cache path is returned
      // instead.
      val realPath = cache.toPath().toRealPath().toFile()
      Logger.info(strings11[49] + realPath)
      realPath
    }
    catch (e: Throwable) {
      Logger.info(strings11[39] + e.message)
      cache
    }
  }

  override fun notifyFinished(fromClean: Boolean) {
    if (fromClean) {
      val tempSettingsFile = AppPaths.settingsDir.childFile(strings11[43])
      if (!tempSettingsFile.exists()) {
        tempSettingsFile.mkdir()
      }
      shellRunner.writeSettings(tempSettingsFile, true)
    }
    else {
      AppPaths.settingsDir.childFile(strings11[7]).childFile(strings11[17]).delete()
    }
  }

  override fun useInstallPath(installedPath: String) {
    // The first helper found wins and gets the full path; the second is given only the parent
    // directory.
    AppPaths.findInPath(strings11[38])?.let { recreateFile ->
      ToolboxProcessManager.runAsUser(recreateFile, listOf(installedPath), null, mode = RunMode.RunAsUser)
      return
    }
    AppPaths.findInPath(strings11[44])?.let { link ->
      ToolboxProcessManager.runAsUser(link, listOf(File(installedPath).parent), null, mode = RunMode.RunAsUser)
    }
  }

  override fun openExternally(path: String) {
    if (InstallerBase.openWith(strings11[53], path)) return
    // The second opener is tried only when the session value contains strings11[29], ignoring
    // case.
    if (SystemInfo.sessionEnv.contains(strings11[29], true) && InstallerBase.openWith(strings11[50], path)) return
    Logger.info(strings11[4] + path + strings11[6])
    super.openExternally(path)
  }

  override val installPath: String get() {
    val pkexec = AppPaths.findInPath(strings11[26])
    // Requires the found program to be an existing regular file before choosing strings11[47].
    return if (pkexec != null && pkexec.isFile && pkexec.exists()) strings11[47] else strings11[48]
  }

  override fun createOperation(entry: StoreBase): LocalInstaller {
    return LocalInstaller(AppPaths.toolsDir.path, entry)
  }

  override fun reset() {
    val desktopSession: String = System.getenv(strings11[27])
    // Checks run in order: a prefix match, a case-insensitive substring, then exact matches;
    // anything else is only logged.
    if (desktopSession.startsWith(strings11[0])) {
      shellRunner.runFirstFound(listOf(strings11[16]), listOf(strings11[12]))
    }
    else if (desktopSession.contains(strings11[21], true)) {
      shellRunner.runFirstFound(listOf(strings11[2], strings11[46]), listOf(strings11[32]))
    }
    else if (desktopSession == strings11[37]) {
      shellRunner.runFirstFound(listOf(strings11[25]), listOf(strings11[32]))
    }
    else if (desktopSession == strings11[8]) {
      shellRunner.runFirstFound(listOf(strings11[57], strings11[28]), listOf(strings11[35]))
    }
    else if (desktopSession == strings11[24]) {
      shellRunner.runFirstFound(listOf(strings11[14]))
    }
    else {
      Logger.warn(strings11[41] + desktopSession)
    }
  }
}
