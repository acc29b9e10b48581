/*
 * Turns incoming URLs and JSON object requests into tasks started through LicenseRefresher.launch.
 * Each task receives the handler itself, so it can reach the handler's internal collaborators. A
 * URL starts ArtifactDownloadTask only when its query carries the expected parameter, while a JSON
 * node always starts ItemLookupTask. The subject stays internal for writing and is handed out
 * read-only through getSubject.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import org.tinylog.kotlin.Logger
import java.net.URI

/**
 * Consumes URL requests and dispatches them to background tasks.
 *
 */
class UrlHandler(
    internal val verifier: Transport,
    internal val appContext: AppContext,
    internal val progress: ProgressReporter,
    internal val appHandlers: List<AppHandler>,
    internal val logSink: LogSink
) {
    internal val subject = ObservableValue<FeedItem2>()

    fun handleUri(url: String) {
        // The URI constructor throws URISyntaxException on a malformed string, so bad input fails
        // before any lookup or logging.
        val uri = URI(url)
        val fileName = uri.parseQuery()[decodedStrings[6]]
        // A missing parameter ends the call quietly: nothing is logged and no task starts.
        if(fileName == null) return

        Logger.info(decodedStrings[5] + "$fileName")

        // The parameter value is passed on as-is, together with this handler.
        LicenseRefresher.launch(ArtifactDownloadTask(this, fileName))
    }

    fun handleRequest(item: ObjectNode) {
        LicenseRefresher.launch(ItemLookupTask(this, item))
    }

    fun getSubject(): ReadOnlyObservable<FeedItem2> {
        return subject.observable
    }

    companion object {
        // Encoded string table, unpacked once when the class is loaded
        private val decodedStrings: Array<String> = unpackAll()

        @Suppress("UNCHECKED_CAST")
        private fun unpackAll(): Array<String> {
            val table = arrayOfNulls<String>(9)
            // Two passes fill the nine slots, and the second pass begins at whatever index the
            // first one returned.
            val next = unpack("", '\u000b', 53, table, 0)
            unpack("", '\u000f', 34, table, next)
            return table as Array<String>
        }

        // Each chunk is followed by a char holding the length of the next chunk
        private fun unpack(packed: String, firstLength: Char, key: Int, target: Array<String?>, start: Int): Int {
            var index = start
            var chunkLength = firstLength.code
            var pos = -1
            if (packed.isEmpty()) return placeholderStrings(target.size).copyInto(target).size
            while (true) {
                pos++
                target[index++] = decode(key, toChars(packed.substring(pos, pos + chunkLength)))
                pos += chunkLength
                if (pos >= packed.length) return index
                chunkLength = packed[pos].code
            }
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5d).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 118
                    1 -> 106
                    2 -> 52
                    3 -> 64
                    4 -> 116
                    5 -> 97
                    else -> 93
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
