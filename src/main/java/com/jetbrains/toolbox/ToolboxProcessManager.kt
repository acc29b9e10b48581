/*
 * Runs, launches and waits on external processes, and checks the host for matching processes or
 * flagged paths. Log and command text comes from the strings table, which is filled once when the
 * object is first initialised by decodeBlock and decode. runWithCallbacks, runWithTimeout and
 * runAsUser hand their arguments to ProcessRunner or ProcessLauncher. waitForExit uses
 * ProcessKiller when a wait times out. The macOS and Linux checks return false right away on any
 * other platform.
 */
package com.jetbrains.toolbox

import com.jetbrains.toolbox.process.ProcessLauncher
import com.jetbrains.toolbox.process.ProcessRunner
import java.io.File
import java.io.FileInputStream
import java.nio.file.Files
import java.time.Instant
import java.util.concurrent.CompletionException
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import org.tinylog.kotlin.Logger

// Session names this object ToolboxProcessLauncher.
typealias ToolboxProcessLauncher = ToolboxProcessManager

object ToolboxProcessManager {

  private const val PROCESS_WAIT_TIME_MS = 10
  /**
   * 20 * 60 * 1000 = 1,200,000 ms, which is 20 minutes; runWithTimeout uses it as its default
   * timeout.
   */
  private const val LAUNCHER_CRASH_KILL_DELAY_MS = 20 * 60 * 1000L

  private val strings: Array<String> = run {
    val decoded = arrayOfNulls<String>(51)
    // The first call's return value is the start index for the second call, so the second block's
    // entries follow the first block's entries in the same array.
    val count = decodeBlock("", 3, 45, decoded, 0)
    decodeBlock("", 10, 54, decoded, count)
    @Suppress("UNCHECKED_CAST")
    decoded as Array<String>
  }

  // Splits a block into length-prefixed entries and decodes each of them into target
  private fun decodeBlock(block: String, firstLength: Int, key: Int, target: Array<String?>, start: Int): Int {
    // Each entry after the first is preceded by one char whose code gives that entry's length;
    // firstLength gives the length of the first entry.
    var count = start
    var length = firstLength
    var index = -1
    if (block.isEmpty()) return placeholderStrings(target.size).copyInto(target).size
    while (true) {
      index++
      target[count++] = decode(key, toChars(block.substring(index, index + length)))
      index += length
      if (index >= block.length) {
        return count
      }
      length = block[index].code
    }
  }

  private fun toChars(value: String): CharArray {
    val chars = value.toCharArray()
    if (chars.size < 2) {
      // A single-char entry gets an extra XOR before the general decode step.
      chars[0] = (chars[0].code xor 0x6d).toChar()
    }
    return chars
  }

  private fun decode(key: Int, chars: CharArray): String {
    for (i in chars.indices) {
      // The mask repeats every 7 positions, so chars 0 and 7 are combined with the same value.
      val mask = when (i % 7) {
        0 -> 25
        1 -> 11
        2 -> 113
        3 -> 7
        4 -> 50
        5 -> 68
        else -> 109
      }
      chars[i] = (chars[i].code xor (key xor mask)).toChar()
    }
    // Interning means equal decoded strings share one instance.
    return String(chars).intern()
  }

  fun runWithCallbacks(
    executable: File,
    args: List<String>,
    workDir: File,
    out: (String) -> Unit,
    err: (String) -> Unit,
    env: Map<String, String> = emptyMap()
  ) {
    // A timeout of -1 is passed, so the only limit on how long the run takes is whatever
    // ProcessRunner applies.
    ProcessRunner.runProcess(
      executable = executable,
      arguments = args,
      workingDir = workDir,
      stdin = byteArrayOf(),
      env = env,
      timeoutMillis = -1L,
      trackStdout = out,
      trackStderr = err
    )
  }

  fun runWithTimeout(
    executable: File,
    args: List<String>,
    workDir: File? = null,
    env: Map<String, String> = emptyMap(),
    timeoutMs: Long = LAUNCHER_CRASH_KILL_DELAY_MS
  ) {
    ProcessRunner.runProcess(
      executable = executable,
      arguments = args,
      workingDir = workDir,
      stdin = byteArrayOf(),
      env = env,
      timeoutMillis = timeoutMs,
    )
  }

  fun runAsUser(
    executable: File,
    args: List<String>,
    workDir: File? = null,
    env: Map<String, String> = emptyMap(),
    mode: RunMode = RunMode.RunAsUser
  ) {
    ProcessLauncher.launch(executable, args, workDir, env, mode)
  }

  fun waitForExit(processId: ProcessId, timeout: Int, killIfTimeout: Boolean) {
    // If no process has this pid, there is nothing to wait for, and the method only logs and
    // returns.
    val existingProcess = ProcessHandle.of(processId.pid).orElse(null)
    existingProcess ?: run {
      Logger.debug(strings[23] + processId + strings[5])
      return
    }

    if (!existingProcess.isAlive) {
      Logger.debug(strings[12] + processId + strings[38])
      return
    }

    try {
      // we wait until the process exits or we hit timeout
      existingProcess.onExit()
        .orTimeout(timeout.toLong(), TimeUnit.MILLISECONDS)
        .join()

      Logger.debug(strings[45] + processId + strings[9])
    } catch (e: CompletionException) {
      // A CompletionException that was not caused by orTimeout is an actual failure, so it is
      // passed to ErrorLogger instead of being treated as a timeout.
      if (e.cause !is TimeoutException) {
        val message = strings[4] + processId + strings[26] + e
        Logger.debug(e, message)
        ErrorLogger.throwWithMessage(message, e)
      }

      Logger.debug(strings[20] + processId + strings[19] + timeout + strings[0])

      // If the caller did not allow a kill, a timeout is reported through ErrorLogger.
      if (!killIfTimeout) {
        ErrorLogger.throwWithMessage(strings[47] + processId.pid + strings[49])
      }

      Logger.debug(strings[50] + processId)
      // The process is looked up again because it may have exited in the meantime. ProcessKiller
      // blocks until the process has exited.
      ProcessHandle.of(processId.pid).ifPresent(ProcessKiller)
      // This recursive call passes false for killIfTimeout, so the recursion stops after one more
      // level. If the process is still alive 10 ms later, the call reports an error rather than
      // killing it again.
      waitForExit(processId, PROCESS_WAIT_TIME_MS, false)
    }
  }

  private fun containsAnyIn(binary: File, args: List<String>, keywords: List<String>): Boolean {
    var found = false
    // The same callback receives both stdout and stderr. It only ever sets found to true, so a
    // single matching line anywhere in the output is enough.
    val callback: (String) -> Unit = { line ->
      if (keywords.any { line.contains(it) }) {
        found = true
      }
    }

    runWithCallbacks(
      executable = binary,
      args = args,
      workDir = File(strings[42]),
      out = callback,
      err = callback
    )
    return found
  }

  /**
   * On macOS, runs a check command and reports whether its output mentions any of [paths]
   */
  fun isFlagged(paths: List<String>): Boolean {
    if (!AppConstants.isMacOs) {
      return false
    }
    Logger.debug(strings[17] + paths)
    return containsAnyIn(File(strings[2]), listOf(strings[36], strings[39], strings[28]), paths)
  }

  /**
   * On Linux, reports whether any listed entry has a symbolic link target or a command line matching one of [paths]
   */
  fun findMatchingEntry(paths: List<String>): Boolean {
    if (!AppConstants.isLinux) {
      return false
    }
    Logger.debug(strings[25] + paths)
    // If listFiles returns null, for example when the directory cannot be read, the method returns
    // false.
    for (file in File(strings[41]).listFiles() ?: return false) {
      val executable = File(file.absoluteFile, strings[48])

      if (Files.isSymbolicLink(executable.toPath())) {
        val executablePath = executable.canonicalFile
        if (executablePath.exists()) {
          for (path in paths) {
            // File.startsWith compares whole path components. For example, /a/bc does not match
            // the path /a/b.
            if (executablePath.startsWith(path)) {
              Logger.debug(strings[45] + file.name + strings[30] + executablePath)
              return true
            }
          }
        }
      }

      val cmdLineFile = File(file, strings[33])
      if (cmdLineFile.exists()) {
        val commandString = (FileInputStream(cmdLineFile).use { it.readAllBytes() } ?: byteArrayOf())
          .decodeToString()
          .replace('\u0000', ' ')

        for (path in paths) {
          if (commandString.contains(path)) {
            Logger.debug(strings[45] + file.name + strings[6] + commandString)
            return true
          }
        }

      }
    }
    return false
  }

  /**
   * Deletes matching leftover files in the data directory once they are older than the age limit
   */
  fun cleanOldFiles() {
    try {
      (File(DataDirectory.dir.path).listFiles() ?: emptyArray())
        .filter {
          (it.name.equals(strings[18], true) || it.name.equals(strings[27], true)) &&
            (Instant.now().toEpochMilli() - it.lastModified()) > 172800L * 1000
        }
        .forEach {
          Logger.debug(strings[1] + it + strings[31])
          if (!it.delete()) {
            Logger.info(strings[8] + it + strings[21])
          }
        }
    } catch (t: Throwable) {
      // Any failure here is logged as a warning and not rethrown, so the cleanup never stops the
      // caller.
      Logger.warn(t, strings[46])
    }
  }

}
