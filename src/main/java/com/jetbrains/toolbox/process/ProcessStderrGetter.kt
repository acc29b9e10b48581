/*
 * Supplies a process's standard error stream as a pump's stream source.
 */
package com.jetbrains.toolbox.process

import java.io.InputStream

internal object ProcessStderrGetter : (Process) -> InputStream {
    override fun invoke(process: Process): InputStream {
        return process.errorStream
    }
}
