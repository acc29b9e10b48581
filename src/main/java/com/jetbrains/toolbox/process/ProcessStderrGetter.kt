package com.jetbrains.toolbox.process

import java.io.InputStream

internal object ProcessStderrGetter : (Process) -> InputStream {
    override fun invoke(p1: Process): InputStream {
        return p1.errorStream
    }
}
