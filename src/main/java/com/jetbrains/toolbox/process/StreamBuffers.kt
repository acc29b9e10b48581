/*
 * Reads from an array-backed ByteBuffer's current position and advances it. It stops when read
 * returns no bytes or end of stream (-1), or when the buffer is full. It reports NEW_DATA_ARRIVED
 * if at least one byte was read.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream
import java.nio.ByteBuffer

internal val largeBufferSize: Int = 32 * 1024

internal val smallBufferSize: Int = 16 * 1024

internal fun InputStream.readAvailable(buffer: ByteBuffer): ReadStatus {
  var totalRead = 0
  while (true) {
    val read = read(buffer.array(), buffer.arrayOffset() + buffer.position(), buffer.remaining())
    if (read <= 0) {
      break
    }
    totalRead += read
    buffer.position(buffer.position() + read)
    Thread.yield()
    if (!buffer.hasRemaining()) {
      break
    }
  }

  return if (totalRead > 0) ReadStatus.NEW_DATA_ARRIVED else ReadStatus.NOT_AVAILABLE
}
