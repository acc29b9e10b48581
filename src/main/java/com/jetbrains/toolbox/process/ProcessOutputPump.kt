/*
 * Copies a process's output stream into a LineDecoder on the calling thread until the process ends
 * or the thread is interrupted, then drains what is left. While the process is alive it polls for
 * available bytes and waits up to 100 ms after each empty poll. After several idle rounds it
 * flushes any partial input. The drain phase uses blocking reads until the end of the stream. The
 * decoder is finished in a finally block, so buffered text still reaches the consumer if reading
 * throws.
 */
package com.jetbrains.toolbox.process

import com.jetbrains.toolbox.FeedItem2
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.CharBuffer
import java.nio.charset.Charset
import java.util.concurrent.TimeUnit

internal class ProcessOutputPump(
    private val charset: Charset, 
    private val consumer: (String) -> Unit, 
    private val streamSource: (Process) -> InputStream,
    private val process: Process
) : () -> Unit {
    private fun pump() {

        var idling = 0
        // Read once. When it is null, each loop runs a single round, and the live phase also
        // decodes after an empty poll.
        val tableKeys = ProcessRunner.getTableKeys()
        val decoder = LineDecoder(charset, CharBuffer.allocate(smallBufferSize), consumer)
        val buffer = ByteBuffer.allocate(largeBufferSize)
        streamSource(process).use { stream ->
            try {
                mainloop@ while (process.isAlive && !Thread.currentThread().isInterrupted) {
                    val status = stream.readAvailable(buffer)

                    when (status) {
                        ReadStatus.NOT_AVAILABLE -> {
                            idling++
                            process.waitFor(100, TimeUnit.MILLISECONDS)
                            if (tableKeys == null) {
                                idling = 0
                                decoder.decodeBytes(buffer)
                            }
                        }
                        ReadStatus.NEW_DATA_ARRIVED -> {
                            idling = 0
            
                            decoder.decodeBytes(buffer)
            
                        }
                        else -> { }
                    }
                    // Example: six empty polls in a row take idling from 0 to 6, which is above 5,
                    // so the decoder's pending partial input is pushed out.
                    if (idling > 5) {
                        //flush dangling bytes after 5 idling rounds
                        idling = 0
                        decoder.flushPending()
                    }
                    if (tableKeys != null) {
                        continue@mainloop
                    }
                    break@mainloop
                }
                while (true) {
                val fallbackStatus = run {
                    var readTotal = 0
                    while (true) {
                        // Blocking reads keep filling the buffer's free space. The loop ends when
                        // the buffer is full or a read returns zero or end of stream. It reports
                        // new data if any bytes were stored.
                        val read = stream.read(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining())
                        if (read > 0) {
                            readTotal += read
                            buffer.position(buffer.position() + read)
                            Thread.yield()
                            if (buffer.hasRemaining()) {
                                continue
                            }
                        }
                        return@run if (readTotal > 0) {
                            ReadStatus.NEW_DATA_ARRIVED
                        } else {
                            ReadStatus.NOT_AVAILABLE
                        }
    
                    }
                }
                when (fallbackStatus) {
                    ReadStatus.NOT_AVAILABLE -> break
                    ReadStatus.NEW_DATA_ARRIVED -> {
                        decoder.decodeBytes(buffer)
                        if (tableKeys == null) {
                            break
                        }
                    }
                    else -> continue
                }
            }
            } finally {
                decoder.finish(buffer)
            }
        }
        // Once the stream is closed, ProcessRunner's table keys are replaced with a new
        // three-element array whenever FeedItem2.keyTable is set.
        if (FeedItem2.keyTable != null) {
            ProcessRunner.setTableKeys(IntArray(3) { 0 })
        }
    }

    override fun invoke() {
        pump()
    }
}
