// Adapter: stands for okio's Okio facade (appendingSink, buffer) under its shaded name.
package d

import java.io.File
import okio.BufferedSink
import okio.Sink
import okio.buffer
import okio.appendingSink

object Ny {
    fun a(file: File): Sink = file.appendingSink()
    fun a(sink: Sink): BufferedSink = sink.buffer()
}
