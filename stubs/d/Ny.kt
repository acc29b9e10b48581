// Adapter: stands for okio's Okio facade (sink, buffer) under its shaded name.
package d

import java.io.File
import okio.BufferedSink
import okio.Sink
import okio.buffer
import okio.sink

object Ny {
    fun a(file: File): Sink = file.sink()
    fun a(sink: Sink): BufferedSink = sink.buffer()
}
