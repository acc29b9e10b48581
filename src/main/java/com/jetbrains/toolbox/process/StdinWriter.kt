/*
 * Writes the given bytes to the process's stdin, then closes the stream.
 */
package com.jetbrains.toolbox.process

internal class StdinWriter(private val process: Process, private val input: ByteArray) : () -> Unit {
  override fun invoke() {
    process.outputStream.use {
      it.write(input)
      it.close()
    }
  }
}
