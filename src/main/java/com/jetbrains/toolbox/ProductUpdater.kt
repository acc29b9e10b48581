/*
 * Installs a product package into a target directory, choosing the route from the product's state
 * name. execute checks that the target directory and the package file exist, then sends control to
 * one routine per state. Those routines either copy the package directly or run external programs
 * through runProcess, which hands off to ToolboxProcessManager.runWithTimeout. Several routes
 * branch on the platform flags in AppConstants. The Windows route through updateOrLaunch ends,
 * like cleanupAndFinish, by flattening extracted subdirectories with cleanTargetDir.
 */
package com.jetbrains.toolbox

import java.io.File
import java.nio.file.Files
import org.tinylog.kotlin.Logger

internal class ProductUpdater(
  private val product: AppInfo2,
  private val packageFile: File,
  private val targetDir: File,
) {
  /**
   * Canonical paths resolve relative parts and links, so the same absolute string is logged and
   * handed to every external process.
   */
  private val targetDirPath: String = targetDir.canonicalPath
  private val packagePath: String = packageFile.canonicalPath

  fun execute() {
    Logger.debug(decodedStrings[75] + packagePath + decodedStrings[58] + targetDirPath)
    // Both existence checks come before the dispatch, so no state-specific routine starts without
    // these two conditions having been tested.
    if (!targetDir.exists()) {
      ErrorLogger.throwWithMessage(decodedStrings[40] + targetDirPath + decodedStrings[3])
    }
    if (!packageFile.exists()) {
      ErrorLogger.throwWithMessage(decodedStrings[63] + packageFile.name + decodedStrings[29])
    }
    // Two pairs of state names share a route, and any name not listed is passed to
    // ErrorLogger.throwWithMessage along with the name.
    when (val stateName = product.state.name) {
      decodedStrings[5] -> applyUpdate()
      decodedStrings[47] -> updateOrLaunch()
      decodedStrings[37], decodedStrings[45] -> cleanupAndFinish()
      decodedStrings[73] -> runFromTempDir()
      decodedStrings[27] -> {
        // For this state the package is copied into the target, made executable for the owner
        // only, and then renamed in the same directory to the state's version string.
        val relaunchPath = unpackArchive()
        val relaunchFile = File(relaunchPath)
        if (!relaunchFile.setExecutable(true, true)) {
          ErrorLogger.throwWithMessage(decodedStrings[23] + relaunchFile.name)
        }
        val finalRelaunchFile = File(relaunchFile.parent, product.state.version)
        if (!relaunchFile.renameTo(finalRelaunchFile)) {
          ErrorLogger.throwWithMessage(
            decodedStrings[18] + relaunchFile.name + decodedStrings[14] + finalRelaunchFile,
          )
        }
      }

      decodedStrings[1], decodedStrings[68] -> unpackArchive()
      else -> ErrorLogger.throwWithMessage(decodedStrings[21] + stateName)
    }
  }

  fun runProcess(executable: File, arguments: List<String>) {
    ToolboxProcessManager.runWithTimeout(executable, arguments)
  }

  /**
   * Moves the entries of each subdirectory up into the target and deletes the emptied
   * subdirectory, while plain files are moved onto a same-named path in the target. The pass
   * repeats revision times, so a revision of 0 or less changes nothing, and a null listing ends
   * the whole method. For example, with revision 2 and a/x, a/y, pass one lifts x and y and
   * deletes a, and pass two finds only files. When AppInfo.states is null, each loop stops after
   * its first entry.
   */
  fun cleanTargetDir() {
    val states = AppInfo.states
    val revision = product.revision
    if (revision > 0) {
      for (pass in 0 until revision) {
        val rootChildren = targetDir.listFiles() ?: return
        for (extractedDir in rootChildren) {
          if (extractedDir.isDirectory) {
            val extractedChildren = extractedDir.listFiles() ?: return
            for (payloadFile in extractedChildren) {
              moveFile(payloadFile, childFile(targetDir, payloadFile.name))
              if (states == null) break
            }
            // A failed delete is logged, and the directory is moved onto the target itself only
            // when states is null.
            if (!extractedDir.deleteRecursively()) {
              Logger.error(decodedStrings[34] + extractedDir)
              if (states == null) {
                moveFile(extractedDir, targetDir)
              }
            }
          } else {
            moveFile(extractedDir, childFile(targetDir, extractedDir.name))
          }
          if (states == null) break
        }
        if (states == null) return
      }
    }
  }

  /**
   * Linux-only route. The scratch directory is first passed to runWithDirectory with all errors
   * swallowed. It then goes to the main call along with the package path, and a failure there is
   * raised through ErrorLogger with the cause attached. runInstaller reads the scratch directory
   * afterwards.
   */
  fun runFromTempDir() {
    if (!AppConstants.linux) {
      ErrorLogger.throwWithMessage(decodedStrings[28])
    }
    // A fixed file is used when findInPath finds nothing.
    val parentProcess =
      AppPaths.findInPath(decodedStrings[62]) ?: File(decodedStrings[56])
    val scratchDir = Files.createTempDirectory(decodedStrings[24]).toFile()
    try {
      Logger.info(decodedStrings[12] + scratchDir.canonicalPath)
      // Errors from this first call are ignored.
      try {
        runWithDirectory(parentProcess, scratchDir)
      } catch (ignored: Throwable) {
      }

      try {
        runProcess(
          parentProcess,
          listOf(
            decodedStrings[30],
            decodedStrings[46],
            decodedStrings[32],
            decodedStrings[31],
            decodedStrings[26],
            decodedStrings[15],
            scratchDir.canonicalPath,
            packagePath,
          ),
        )
      } catch (e: Throwable) {
        ErrorLogger.throwWithMessage(
          decodedStrings[6] + decodedStrings[8] + e.message, e,
        )
      }

      runInstaller(scratchDir)
    } finally {
      // Repeats the earlier call during cleanup, with failures discarded by runCatching, before
      // the directory is removed.
      runCatching { runWithDirectory(parentProcess, scratchDir) }
      // File.delete removes a directory only when it is empty.
      scratchDir.delete()
    }
  }

  /**
   * getOnlyChild picks the scratch directory's single entry, and its absolute path plus the target
   * path are handed to the installer program.
   */
  fun runInstaller(scratchDir: File) {
    val unpackedAppDir = getOnlyChild(scratchDir)
    val installerProcess =
      AppPaths.findInPath(decodedStrings[20]) ?: File(decodedStrings[67])

    try {
      runProcess(installerProcess, listOf(decodedStrings[44], unpackedAppDir.absolutePath, targetDirPath))
    } catch (e: Throwable) {
      ErrorLogger.throwWithMessage(
        decodedStrings[36] + decodedStrings[35] + e.message, e,
      )
    }
  }

  fun runWithDirectory(parentProcess: File, scratchDir: File) {
    runProcess(
      parentProcess, listOf(decodedStrings[59], decodedStrings[65], scratchDir.canonicalPath),
    )
  }

  /**
   * Checks a location under AppPaths.parentDir first, then one under a directory taken from a
   * system property. If neither exists, ErrorLogger.throwWithMessage supplies the result.
   */
  fun findLauncher(): File {
    val startingProcessDir = File(AppPaths.parentDir, decodedStrings[69])
    if (startingProcessDir.exists()) {
      return startingProcessDir
    }
    val startingProcessAlternate =
      File(
        System.getProperty(decodedStrings[77]), decodedStrings[9],
      )
    return if (startingProcessAlternate.exists()) {
      startingProcessAlternate
    } else {
      ErrorLogger.throwWithMessage(decodedStrings[50])
    }
  }

  /**
   * Windows goes through a temporary directory and the launcher, while other platforms hand the
   * package to an external updater.
   */
  fun applyUpdate() {
    if (AppConstants.windows) {
      applyUpdateFromTemp()
    } else {
      scheduleUpdate()
    }
  }

  /**
   * Runs the launcher twice: first to write into tempDir, then with the target path and the single
   * entry it produced. Any count other than one entry is reported with the entry names joined. The
   * finally block deletes tempDir recursively whether or not either call succeeds.
   */
  fun applyUpdateFromTemp() {
    val startingProcess = findLauncher()
    val tempDir = Files.createTempDirectory(decodedStrings[60]).toFile()
    try {
      runProcess(
        startingProcess,
        listOf(
          "",
          decodedStrings[51],
          decodedStrings[11] + tempDir.canonicalPath,
          packagePath,
        ),
      )
      val files = tempDir.list()
      if (files.size != 1) {
        val filesList = tempDir.list()?.joinToString(decodedStrings[38])
        ErrorLogger.throwWithMessage(
          decodedStrings[49] + filesList
        )
      }
      runProcess(
        startingProcess,
        listOf(
          "",
          decodedStrings[39],
          decodedStrings[25] + targetDirPath,
          childFile(tempDir, files.single()).absolutePath,
        ),
      )
    } finally {
      tempDir.deleteRecursively()
    }
  }

  /**
   * The revision argument is added only when it is positive. For example, revision 3 makes a fifth
   * argument ending in "3", while revision 0 leaves four arguments. The updater lookup is
   * force-unwrapped, so a missing program raises NullPointerException.
   */
  fun scheduleUpdate() {
    var updateArguments =
      listOf(
        decodedStrings[71], packagePath, decodedStrings[4], targetDirPath,
      )
    val revision = product.revision
    if (revision > 0) {
      updateArguments = updateArguments + (decodedStrings[53] + revision)
    }
    val updater =
      AppPaths.findInPath(decodedStrings[33])!!
    runProcess(updater, updateArguments)
  }

  /**
   * On Windows the launcher runs first, and the fallback runs only when AppInfo.states is null. On
   * other platforms the fallback always runs. cleanTargetDir follows in every case.
   */
  fun updateOrLaunch() {
    val states = AppInfo.states
    if (AppConstants.windows) {
      runPendingUpdate()
      if (states == null) {
        scheduleFallbackUpdate()
      }
    } else {
      scheduleFallbackUpdate()
    }
    cleanTargetDir()
  }

  /**
   * Passes the package path straight to the launcher, where applyUpdateFromTemp passes the entry
   * it extracted.
   */
  fun runPendingUpdate() {
    val startingProcess = findLauncher()
    runProcess(
      startingProcess,
      listOf(
        "", decodedStrings[39], decodedStrings[25] + targetDirPath, packagePath,
      ),
    )
  }

  /**
   * On macOS a program under AppPaths.parentDir is preferred if it exists. Otherwise a program
   * found by findInPath is used, force-unwrapped. Both receive the same three arguments.
   */
  fun scheduleFallbackUpdate() {
    val fallbackProcessArguments =
      listOf(
        packagePath, decodedStrings[16], targetDirPath
      )
    if (AppConstants.macOs) {
      val macExecutable = File(AppPaths.parentDir, decodedStrings[48])
      if (macExecutable.exists()) {
        return runProcess(macExecutable, fallbackProcessArguments)
      }
    }

    val otherProcess = AppPaths.findInPath(decodedStrings[70])!!
    runProcess(otherProcess, fallbackProcessArguments)
  }

  /**
   * Windows only. It runs the launcher, deletes a named file from the target if present, and then
   * flattens the target.
   */
  fun cleanupAndFinish() {
    if (!AppConstants.windows) {
      ErrorLogger.throwWithMessage(decodedStrings[41])
    }
    runPendingUpdate()
    val executable = childFile(targetDir, decodedStrings[57])
    if (executable.exists()) {
      deleteFile(executable)
    }
    cleanTargetDir()
  }

  /**
   * The destination name is the product name followed by its label, with a suffix only on Windows.
   * Kotlin's copyTo does not overwrite by default, so an existing destination throws. Any failure
   * is reported with the destination path, without the original exception.
   */
  fun unpackArchive(): String {
    val unpackedDir = childFile(
      targetDir,
      "" + product.name + "" + product.label + (if (AppConstants.windows) decodedStrings[55] else ""),
    )
    Logger.debug(decodedStrings[7] + unpackedDir)
    try {
      packageFile.copyTo(unpackedDir)
      return unpackedDir.absolutePath
    } catch (e: Throwable) {
      ErrorLogger.throwWithMessage(decodedStrings[17] + unpackedDir)
    }
  }

  companion object {
    /**
     * Holds 78 entries indexed throughout the class, filled once by the companion init before any
     * instance code reads them.
     */
    private val decodedStrings: Array<String>

    // Decodes the obfuscated string table from two encoded blocks.
    init {
      val rawStrings = arrayOfNulls<String>(78)
      var objectCount = 0
      var decodeBlock = ""
      var blockEnd = "".length
      var shiftAmount = '\t'.code
      var codeOffset = -1
      var blockKey = 34
      var secondBlock = false
      // Each step takes a chunk whose length comes from the character just before it, decodes it
      // with the block's key and stores it in the next slot. When the first block runs out, the
      // loop switches to the second block with its own key and starting length, and it stops when
      // that block runs out.
      if (decodeBlock.isEmpty()) placeholderStrings(78).copyInto(rawStrings) else while (true) {
        codeOffset++
        val chunk = decodeBlock.substring(codeOffset, codeOffset + shiftAmount)
        rawStrings[objectCount++] = decodeChars(blockKey, toChars(chunk))
        codeOffset += shiftAmount
        if (codeOffset < blockEnd) {
          shiftAmount = decodeBlock[codeOffset].code
          continue
        }
        if (secondBlock) {
          break
        }
        decodeBlock = ""
        blockEnd = "".length
        shiftAmount = '\u0004'.code
        codeOffset = -1
        blockKey = 78
        secondBlock = true
      }
      decodedStrings = @Suppress("UNCHECKED_CAST") (rawStrings as Array<String>)
    }

    /**
     * Single-character chunks get an extra XOR before the shared decode, while longer chunks pass
     * through unchanged.
     */
    private fun toChars(chunk: String): CharArray {
      val rawBytes = chunk.toCharArray()
      if (rawBytes.size < 2) {
        rawBytes[0] = (rawBytes[0].code xor 0x3b).toChar()
      }
      return rawBytes
    }

    /**
     * Each character is XORed with key xor a mask chosen by its position modulo 7, so position 8
     * uses the same mask as position 1. The result is interned so equal strings share one
     * instance.
     */
    private fun decodeChars(key: Int, rawBytes: CharArray): String {
      for (byteOffset in rawBytes.indices) {
        val mask =
          when (byteOffset % 7) {
            0 -> 102
            1 -> 52
            2 -> 12
            3 -> 86
            4 -> 121
            5 -> 54
            else -> 59
          }
        rawBytes[byteOffset] = (rawBytes[byteOffset].code xor (key xor mask)).toChar()
      }
      return String(rawBytes).intern()
    }
  }
}
