/*
 * Replaces the installer file under the cache directory with a fresh copy of AppPaths.parentDir.
 * It swaps the copy in through a backup, rolls back if the final move fails, and then hands the
 * result to elevateAndRun. It also registers startup, association and registry entries when an
 * install finishes and removes them on cancel. To open a path it tries an external command and
 * falls back to the base class when that command isn't found. Paths, commands and messages are
 * indices into STRINGS, so every index depends on that table's decoded order.
 */
package com.jetbrains.toolbox

import java.io.File
import org.tinylog.kotlin.Logger

private val XOR_PATTERN = intArrayOf(12, 63, 2, 8, 74, 125, 117)

private val STRINGS: Array<String> = ArrayList<String>().apply {
  decodeStrings("", 3, 37, this)
  decodeStrings("", 0x1c, 44, this)
}.toTypedArray()

// Every chunk after the first is preceded by its length; each character is XOR-ed
// with the block key and a repeating 7-step pattern.
private fun decodeStrings(data: String, firstLength: Int, key: Int, out: MutableList<String>) {
  var position = 0
  var length = firstLength
  if (data.isEmpty()) { out.addAll(placeholderStrings(45).drop(out.size)); return }
  while (true) {
    val chars = data.substring(position, position + length).toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x75).toChar()
    }
    for (index in chars.indices) {
      // With key 37, indices 0, 1 and 2 are XOR-ed with 41, 26 and 39 (37 xor 12, 37 xor 63, 37
      // xor 2).
      chars[index] = (chars[index].code xor (key xor XOR_PATTERN[index % 7])).toChar()
    }
    out.add(String(chars).intern())
    position += length
    if (position >= data.length) {
      return
    }
    length = data[position].code
    position++
  }
}

class WindowsInstaller(arguments: ArgumentList, cliModule: File) : InstallerBase(arguments, cliModule) {

  companion object {}

  override val installPath: String
    get() = STRINGS[8]

  override fun createOperation(store: StoreBase): FileInstaller {
    return OrphanedFileCleaner(STRINGS[21], store)
  }

  override fun reset() {
    // When the command isn't found, only a warning is logged; otherwise it runs with STRINGS[1] as
    // its only argument.
    val executable = AppPaths.findInPath(STRINGS[3])
    if (executable == null) {
      Logger.warn(STRINGS[11])
      return
    }
    ToolboxProcessManager.runAsUser(executable, listOf(STRINGS[1]), null, mode = ProcessRunMode.RunAsUser)
  }

  private fun getInstallerFile(): File = childFile(AppPaths.cacheDir, STRINGS[0])

  override fun installFrom(path: String) {
    // installed records whether replaceInstallation threw; elevateAndRun is called either way with
    // that flag, and the failure is raised only after it.
    var installed = true
    try {
      replaceInstallation(getInstallerFile())
    } catch (t: Throwable) {
      Logger.error(t, STRINGS[7] + t.message)
      installed = false
    }

    elevateAndRun(getInstallerFile(), installed)
    if (!installed) {
      throwWithMessage(STRINGS[5])
    }
  }

  /**
   * The steps are: delete a stale backup, create and delete the backup path, delete a stale new
   * copy, copy parentDir to the new location, move the live file to the backup, move the new copy
   * in, and delete the backup. Any failure before the move to the backup leaves the live file
   * untouched.
   */
  private fun replaceInstallation(installerFile: File): Boolean {
    val oldLocation = installerFile.absolutePath

    Logger.info(STRINGS[30] + AppPaths.parentDir + STRINGS[20] + oldLocation)
    val states = AppInfo.states
    // newLocation & backupLocation
    val newLocation = File(oldLocation + STRINGS[9])
    val backupLocation = File(oldLocation + STRINGS[41])

    if (backupLocation.exists()) {
      Logger.info(STRINGS[42] + backupLocation.absolutePath + STRINGS[36])
      try {
        deleteFile(backupLocation)
      } catch (t: Throwable) {
        throwWithMessage(STRINGS[26] + STRINGS[29] + t.message, t)
      }
    }

    // mkdir backup and delete it
    try {
      // This fails early, before anything is moved, if the backup path can't be created or
      // removed.
      backupLocation.mkdirs()
      deleteFile(backupLocation)
    } catch (t: Throwable) {
      throwWithMessage(STRINGS[39] + STRINGS[37] + t.message, t)
    }

    if (newLocation.exists()) {
      Logger.info(STRINGS[34] + newLocation.absolutePath + STRINGS[35])
      try {
        deleteFile(newLocation)
      } catch (t: Throwable) {
        throwWithMessage(STRINGS[39] + STRINGS[37] + t.message, t)
      }
    }

    // copy current files from ParentDir to newLocation
    try {
      copyTree(AppPaths.parentDir, newLocation)
    } catch (t: Throwable) {
      throwWithMessage(STRINGS[39] + STRINGS[37] + t.message, t)
    }

    // retry moving the installation -> backup
    if (installerFile.exists()) {
      var movedOk = false
      var attempt = 0
      val maxRetries = 5
      // A success breaks out at once. On a failure it sleeps 1 ms and retries only when
      // AppInfo.states is non-null, for at most six attempts (attempt 0 through 5). With null
      // states the first failure ends the loop.
      while (attempt <= maxRetries) {
        try {
          moveFile(installerFile, backupLocation)
          movedOk = true
        } catch (t: Throwable) {
          Thread.sleep(1)
          attempt++
          if (states != null) {
            continue
          }
        }
        break
      }

      if (!movedOk) {
        // Throwing here stops before the new copy is moved in, so the installer file stays where
        // it was.
        throwWithMessage(STRINGS[19] + installerFile.absolutePath + STRINGS[31] + backupLocation.absolutePath + STRINGS[13])
      }
    }

    // move new -> old
    try {
      moveFile(newLocation, installerFile)
    } catch (t: Throwable) {
      // The backup is moved back to the installer path before throwing, so a failed swap puts the
      // previous files back.
      moveFile(backupLocation, installerFile)
      throwWithMessage(STRINGS[17] + newLocation.absolutePath + STRINGS[31] + installerFile.absolutePath + STRINGS[6])
    }

    // cleanup backup
    deleteFile(backupLocation)

    Logger.info(STRINGS[38] + installerFile + STRINGS[23])
    return true
  }

  override fun useInstallPath(installPath: String) {
    // A missing command only logs a warning; otherwise the canonical form of installPath is
    // revealed through WindowsIntegration.
    val executable = AppPaths.findInPath(STRINGS[24])
    if (executable == null) {
      Logger.warn(STRINGS[10])
      return
    }

    WindowsIntegration.revealInExplorer(File(installPath).canonicalPath)
  }

  override fun openExternally(installPath: String) {
    // True means the STRINGS[15] command was found and launched, with installPath quoted after the
    // STRINGS[22] prefix. On false, the call is logged and the base implementation handles it.
    val isWithinUserDir = InstallerFactory.runWithArgs(
      STRINGS[15], STRINGS[12], STRINGS[22] + installPath + '"'
    )

    if (isWithinUserDir) return

    Logger.info(STRINGS[25] + installPath + STRINGS[16])

    super.openExternally(installPath)
  }

  override fun cancel() {
    // Reverses what finishInstall and notifyFinished register: startup, the registry entry and the
    // association, plus two HKCU keys.
    WindowsIntegration.unregisterStartup()

    WindowsIntegration.removeRegistryEntry()

    WindowsIntegration.unregisterAssociation(STRINGS[44])
    WindowsIntegration.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, STRINGS[2])
    WindowsIntegration.deleteRegistryKey(RegistryHive.RegistryHive_HKCU, STRINGS[14])
  }

  override fun notifyFinished(update: Boolean) {
    // For an update, the registry entry is ensured and kept only when AppInfo.states is non-null;
    // with null states execution falls through and the entry is removed right away. A non-update
    // always removes it.
    val states = AppInfo.states
    if (update) {
      WindowsIntegration.ensureRegistryEntry()
      if (states != null) {
        return
      }
    }
    WindowsIntegration.removeRegistryEntry()
  }

  override fun finishInstall(update: Boolean) {
    // When updateState.hasFlagSix() is true, this returns before any registration, so
    // notifyFinished isn't reached either.
    if (updateState.hasFlagSix()) return
    WindowsIntegration.registerStartup()

    // The association gets STRINGS[18] and the data directory; notifyFinished runs last to settle
    // the registry entry.
    WindowsIntegration.registerAssociation(STRINGS[18], AppConstants.dataDir)

    notifyFinished(update)
  }
}
