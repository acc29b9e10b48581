/*
 * Runs an external program to completion with piped standard streams and fails on a non-zero exit
 * code. runProcess prepares the environment through ProcessEnvironment.prepareEnvironment, starts
 * the process, and hands stdin, stdout and stderr to three daemon threads made by
 * startNamedThread. The output threads read lines in startStreamThread and pass non-blank ones to
 * the caller's callbacks through createLineHandler. After the wait, with an optional timeout, a
 * process still running is killed, and all three threads are interrupted and joined before the
 * exit code is checked. Log texts come from a string table decoded once at first use.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.ErrorLogger
import com.jetbrains.toolbox.AppConstants
import org.tinylog.kotlin.Logger
import java.io.BufferedReader
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import com.jetbrains.toolbox.placeholderStrings

object ProcessRunner {

    private val strings: Array<String> = decodeStrings()

    /**
     * Shared across calls; andIncrement gives each run its own number even when runs overlap, the
     * first run getting 42 and the next 43.
     */
    private val processCounter = AtomicLong(42)

    // Obfuscator flow guard read by the stream pumps and line loggers: set in every normal run.
    private var tableKeys: IntArray? = IntArray(3)

    fun getTableKeys(): IntArray? = tableKeys

    fun setTableKeys(keys: IntArray?) {
        tableKeys = keys
    }

    /**
     * Blocks the calling thread until the process has exited and its stream threads have finished.
     * A timeoutMillis of zero or less waits without limit; the callbacks run on the stream
     * threads, not on the caller's.
     */
    fun runProcess(
        executable: File,
        arguments: List<String>,
        workingDir: File?,
        stdin: ByteArray,
        env: Map<String, String>,
        timeoutMillis: Long,
        trackStdout: (String) -> Unit = {},
        trackStderr: (String) -> Unit = {},
    ) {

        Logger.info("${strings[19]}$executable${strings[3]}${arguments.joinToString("")}")

        val builder = ProcessBuilder()
        ProcessEnvironment.prepareEnvironment(builder, env)

        if (workingDir != null) {
            builder.directory(workingDir)
        }
        builder.redirectError(ProcessBuilder.Redirect.PIPE)
        builder.redirectInput(ProcessBuilder.Redirect.PIPE)
        builder.redirectOutput(ProcessBuilder.Redirect.PIPE)
        builder.redirectErrorStream(false)

        builder.command(executable.path, *arguments.toTypedArray())

        val proc: Process = try {
            builder.start()
        } catch (e: Throwable) {
            Logger.debug(
                e,
                "${strings[6]}$executable${strings[20]}${arguments.joinToString("")}" +
                        "${strings[27]}${e.message}"
            )
            ErrorLogger.throwWithMessage("${strings[1]}${e.message}", e)
        }

        // For an executable named git on the first run the id begins with "[git" and ends with 42;
        // it names the threads and tags the log lines of this run.
        val processId = "[${executable.name}${strings[21]}${processCounter.andIncrement}"
        val charset: Charset = AppConstants.instance.charset

        Logger.debug("${strings[25]}$processId${strings[22]}$charset${strings[14]}")

        val stdinThread = startNamedThread(
            processName = processId,
            streamName = strings[5],
        ) {
            // use closes the child's stdin after the write, so a child reading to the end of its
            // input sees that input end.
            proc.outputStream.use { outStream ->
                outStream.write(stdin)
                outStream.flush()
            }
        }

        val stdoutThread = startStreamThread(
            charset = charset,
            processName = processId,
            streamName = strings[10],
            proc = proc,
            getStream = Process::getInputStream,
            streamConsumer = createLineHandler(processId, strings[15], trackStdout),
        )

        val stderrThread = startStreamThread(
            charset = charset,
            processName = processId,
            streamName = strings[23],
            proc = proc,
            getStream = Process::getErrorStream,
            streamConsumer = createLineHandler(processId, strings[0], trackStderr),
        )

        val threads = listOf(stdinThread, stdoutThread, stderrThread)

        // A failure or interruption of the wait is only logged; the steps after it still kill a
        // live process and read the exit value.
        val exitCode = try {
            runCatching {
                if (timeoutMillis <= 0)
                    proc.waitFor()
                else {
                    val finishedOnTime = proc.waitFor(timeoutMillis, TimeUnit.MILLISECONDS)
                    if (!finishedOnTime) {
                        Logger.debug(strings[9])
                    }
                }
            }.onFailure { e ->
                Logger.warn(e, "${strings[12]}${e.message}")
            }

            // Reached after a timeout or a failed wait; the kill is awaited so exitValue is read
            // from an exited process instead of throwing.
            if (proc.isAlive) {
                proc.destroyForcibly().waitFor()
            }
            proc.exitValue()
        } finally {
            // Runs even when the kill or exitValue throws, so no stream thread outlives the call;
            // join waits for each reader to reach end of stream or stop on interruption.
            threads.forEach { it.interrupt() }
            threads.forEach { it.join() }
        }

        Logger.debug("${strings[25]}$processId${strings[18]}$exitCode")

        // Checked only after the threads are joined, so all output has reached the callbacks
        // before the failure is raised.
        if (exitCode != 0) {
            ErrorLogger.throwWithMessage("${strings[4]}$exitCode")
        }
    }

    /**
     * The semaphore makes this return only once the new thread has begun running its body.
     */
    private fun startNamedThread(processName: String, streamName: String, task: () -> Unit): Thread {
        val semaphore = Semaphore(0)

        val thread = thread(
            isDaemon = true,
            name = "$processName-$streamName",
            start = true,
        ) {
            runCatching { semaphore.release() }
            task()
        }

        try {
            // If the caller is interrupted while waiting, the new thread is interrupted but still
            // returned.
            semaphore.acquire()
        } catch (e: InterruptedException) {
            Logger.warn(e, "${strings[25]}$processName${strings[26]}${e.message}")
            thread.interrupt()
        }

        return thread
    }

    private fun startStreamThread(
        charset: Charset,
        processName: String,
        streamName: String,
        proc: Process,
        getStream: Process.() -> InputStream,
        streamConsumer: (String) -> Unit,
    ): Thread {
        // The nested use calls close the readers and the process stream in reverse order on every
        // way out of the loop.
        return startNamedThread(processName, streamName) {
            proc.getStream().use {
                InputStreamReader(it, charset)
                    .use { reader ->
                        BufferedReader(reader)
                            .use { buffered ->
                                while (true) {
                                    try {
                                        val line: String? = try {
                                            buffered.readLine()
                                        } catch (e: IOException) {
                                            // A read error ends this thread's reading without
                                            // failing the run.
                                            break
                                        }
                                        // A null line means end of stream; returning from the
                                        // innermost use lambda leaves the loop and closes the
                                        // readers.
                                        line ?: return@use
                                        streamConsumer(line)
                                    } catch (ex: IOException) {
                                        break
                                    } catch (ex: InterruptedException) {
                                        break
                                    }
                                }
                            }
                    }
            }
        }
    }

    private fun createLineHandler(processId: String, streamName: String, trackLine: (String) -> Unit): (String) -> Unit {
        return { line ->
            if (line.isNotBlank()) {
                Logger.debug("$processId $streamName$line")
                trackLine(line)
            }
        }
    }

    // The string table is packed in two blocks of length-prefixed entries; only the first entry's length is given.
    private fun decodeStrings(): Array<String> {
        val table = ArrayList<String>(28)
        readBlock(table, "", 83, 6)
        readBlock(table, "", 47, 49)
        return table.toTypedArray()
    }

    /**
     * Same layout as in ProcessEnvironment: each entry after the first is preceded by a char
     * holding its length, and an empty block fills the table up to 28 entries from
     * placeholderStrings.
     */
    private fun readBlock(table: MutableList<String>, block: String, key: Int, firstLength: Int) {
        var length = firstLength
        var index = 0
        if (block.isEmpty()) { table.addAll(placeholderStrings(28).drop(table.size)); return }
        while (true) {
            table.add(decode(key, unmask(block.substring(index, index + length))))
            index += length
            if (index >= block.length) return
            length = block[index].code
            index++
        }
    }

    private fun unmask(s: String): CharArray {
        val chars = s.toCharArray()
        // Only entries shorter than two chars get this extra XOR with 0x4c.
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 0x4c).toChar()
        }
        return chars
    }

    private fun decode(key: Int, chars: CharArray): String {
        for (index in chars.indices) {
            val mask = when (index % 7) {
                0 -> 56
                1 -> 87
                2 -> 118
                3 -> 118
                4 -> 88
                5 -> 115
                else -> 76
            }
            // For key 83 at index 0 the char is XORed with 83 xor 56 = 107; indexes 2 and 3 share
            // mask 118, giving 83 xor 118 = 37.
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
        }
        return String(chars).intern()
    }
}
