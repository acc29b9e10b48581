/*
 * Starts an external program, either through the Windows shell for administrator runs or through a
 * ProcessBuilder that this code configures. In the ProcessBuilder path, the environment and
 * working directory are set, stdout and stderr go to two files named with a timestamp in the data
 * directory, and stdin is closed right after start. The call then blocks, polling for up to about
 * five seconds until the process shows a visible window or exits. All log and error texts come
 * from messages, which decodeMessages fills once when the object is initialised.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ProcessId
import com.jetbrains.toolbox.PlatformInfo2
import com.jetbrains.toolbox.RunMode
import com.jetbrains.toolbox.DataDirectory
import com.jetbrains.toolbox.ToolboxProcessManager
import com.jetbrains.toolbox.WindowsIntegration
import com.jetbrains.toolbox.childFile
import com.jetbrains.toolbox.throwWithMessage
import java.io.File
import java.time.LocalDateTime
import java.time.format.DateTimeFormatterBuilder
import java.time.temporal.ChronoField
import org.tinylog.kotlin.Logger
import com.jetbrains.toolbox.placeholderStrings

internal object ProcessLauncher {
  // Log and error texts, stored encoded as two length-prefixed segments with one key each
  private val messages: Array<String> = decodeMessages()

  /**
   * Treats any throw from waitForExit as meaning the process is still running, so this costs one
   * short wait per call.
   */
  private fun isProcessAlive(pid: Long): Boolean = try {
    // Returns when the process is gone; throws when it is still running after the wait.
    ToolboxProcessManager.waitForExit(ProcessId(pid), 1, false)
    false
  }
  catch (e: Throwable) {
    true
  }

  fun launch(
    executablePath: File,
    arguments: List<String>,
    workingDirectory: File?,
    environment: Map<String, String>,
    runMode: RunMode,
  ) {
    // The arguments are joined with no separator, so they appear run together in this log line.
    Logger.info("${messages[15]}$executablePath${messages[26]}${arguments.joinToString(separator = "")}")

    // Administrator runs are allowed only on Windows. They ignore environment, get no log files
    // and return without waiting for a window. The directory defaults to the executable's parent.
    if (runMode == RunMode.RunAsAdministrator) {
      if (!PlatformInfo2.windows) {
        throwWithMessage(messages[9])
      }
      Logger.debug("${messages[14]}$executablePath $arguments${messages[17]}$workingDirectory")
      (workingDirectory ?: executablePath.parentFile).let { directory ->
        WindowsIntegration.shellExecute(executablePath, arguments, directory)
      }
      return
    }
    val processBuilder = ProcessBuilder().apply {
      ProcessEnvironment.prepareEnvironment(this, environment)
      command(executablePath.path, *arguments.toTypedArray())
      directory(workingDirectory)
      // A bare file name has no parent, so messages[12] is used as the prefix instead.
      val executableDirectory = executablePath.parentFile?.name ?: messages[12]
      val dateTimeFormatter = DateTimeFormatterBuilder()
        .appendValue(ChronoField.YEAR, 4)
        .appendValue(ChronoField.MONTH_OF_YEAR, 2)
        .appendValue(ChronoField.DAY_OF_MONTH, 2)
        .appendLiteral('-')
        .appendValue(ChronoField.HOUR_OF_DAY, 2)
        .appendValue(ChronoField.MINUTE_OF_HOUR, 2)
        .appendValue(ChronoField.SECOND_OF_MINUTE, 2)
        .toFormatter()
      // The prefix has the form directory-YYYYMMDD-HHMMSS-, so each launch gets its own pair of
      // log files.
      val logPrefix = "$executableDirectory-${dateTimeFormatter.format(LocalDateTime.now())}-"
      // mkdirs makes sure the data directory exists before the redirect files are created in it.
      // The stdout and stderr files share this prefix and differ only by suffix.
      val logDirectory = DataDirectory.dir.apply { mkdirs() }.childFile(logPrefix)
      redirectOutput(File("${logDirectory.path}${messages[23]}"))
      redirectError(File("${logDirectory.path}${messages[8]}"))
      redirectInput(ProcessBuilder.Redirect.PIPE)

    }
    val process = runCatching {
      processBuilder.start()
    }.onFailure {
      Logger.error(it, "${messages[24]}$executablePath${messages[16]}$arguments${messages[4]}${it.message}")
    }.getOrElse {
      throwWithMessage(messages[1])
    }
    // Closing the piped stdin at once gives the child end-of-input instead of a pipe that is never
    // written.
    process.outputStream.close()
    val pid = process.pid()
    Logger.info("${messages[2]}$executablePath${messages[11]}$arguments${messages[0]}$pid")
    // Polls until the process shows a window, stops, or the time runs out
    fun waitForUI(timeoutMillis: Long) {
      var remainingTime = timeoutMillis
      val intervalMillis = 100L
      // Polls every 100 ms. Starting from 5000, it checks at 5000, 4900 … 0, which is 51 rounds,
      // and leaves with remainingTime at -100. Off Windows, hasWindow is never true, so only exit
      // or timeout ends the wait.
      while (remainingTime >= 0) {
        val hasWindow = PlatformInfo2.windows && WindowsIntegration.hasVisibleWindow(pid)
        if (hasWindow) {
          Logger.debug("${messages[18]}$pid")
          return
        }
        val stillAlive = isProcessAlive(pid)
        if (!stillAlive) {
          Logger.warn("${messages[13]}$remainingTime${messages[21]}$pid")
          return
        }

        Thread.sleep(intervalMillis)
        remainingTime -= intervalMillis
      }
      if (PlatformInfo2.windows) {
        Logger.warn("${messages[22]}$remainingTime${messages[7]}$pid")
      }
    }
    waitForUI(5000)
  }

  private fun decodeMessages(): Array<String> {
    val decoded = ArrayList<String>(28)
    // In each segment, the first chunk's length comes from the triple. After that, each chunk is
    // preceded by one char whose code is its length. An empty segment makes the whole result
    // placeholderStrings(28), discarding earlier chunks.
    for ((key, encoded, firstLength) in listOf(Triple(91, "", 32), Triple(58, "", 25))) {
      var offset = 0
      var length = firstLength
      if (encoded.isEmpty()) return placeholderStrings(28)
      while (true) {
        decoded.add(decode(key, encoded.substring(offset, offset + length)))
        offset += length
        if (offset >= encoded.length) {
          break
        }
        length = encoded[offset].code
        offset++
      }
    }
    return decoded.toTypedArray()
  }

  /**
   * Each char is XORed with key xor mask[index % 7]. Single-character text gets an extra XOR with
   * 0x6d first. The result is interned.
   */
  private fun decode(key: Int, encoded: String): String {
    val chars = encoded.toCharArray()
    if (chars.size < 2) {
      chars[0] = (chars[0].code xor 0x6d).toChar()
    }
    val mask = intArrayOf(121, 13, 9, 52, 51, 105, 109)
    for (index in chars.indices) {
      chars[index] = (chars[index].code xor (key xor mask[index % 7])).toChar()
    }
    return String(chars).intern()
  }
}
