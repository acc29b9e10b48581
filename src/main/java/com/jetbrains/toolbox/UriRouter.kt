/*
 * Routes an incoming URL string: it must parse and carry the expected scheme, and then one known
 * host is dispatched by path to urlHandler, an update check or a window action, while any other
 * host goes to context.handleCommand. The compared values and log texts come from strings, which
 * is decoded once in the companion object.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger
import java.net.URI

class UriRouter(
    private val context: ToolboxContext,
    private val urlHandler: UrlHandler,
    private val appContext: AppContext,
    internal val authManager: AuthManager,
    private val logSink: LogSink
) {

    fun route(url: String) {
        // A malformed URL is logged as a warning and dropped, not rethrown.
        val uri = try {
            URI(url)
        } catch (fault: Throwable) {
            Logger.warn(strings[18] + fault.message)
            return
        }

        // Reject other URI schemes.
        if (uri.scheme != strings[0]) {
            Logger.info(strings[19] + uri.scheme)
            return
        }

        if (uri.host == strings[14]) {
            // The checks run in order, so a path that matches strings[3] exactly never reaches the
            // prefix tests.
            if (uri.path == strings[3]) {
                urlHandler.handleUri(url)
            } else if (uri.path.startsWith(strings[9])) {
                LicenseRefresher.launch(UpdateCheckAction(this, url))
            } else when {
                // Only two exact paths under this prefix act; any other path, here or outside
                // every prefix, is ignored without logging.
                uri.path.startsWith(strings[4]) -> {
                    if (uri.path == strings[16]) {
                        appContext.modify(ShowMainWindowAction.instance)
                        Logger.info(strings[2])
                        logSink.info(strings[13])
                    } else if (uri.path == strings[7]) {
                        appContext.modify(ShowSettingsAction.instance)
                        Logger.info(strings[20])
                        logSink.info(strings[10])
                    }
                }
            }
        } else {
            context.handleCommand(url)
        }
    }

    private companion object {
        // Encoded string table: each segment is a run of chunks, every chunk after the first
        // is preceded by a character holding its length.
        val strings: Array<String> = run {
            val table = arrayOfNulls<String>(21)
            var count = 0
            // A segment opens with firstLength characters, and each later chunk is preceded by its
            // length: with 9, chars 0..8 form a chunk, char 9 holds length L, and the next chunk
            // spans 10..9+L.
            for ((data, key, firstLength) in listOf(Triple("", 44, 9), Triple("", 127, 25))) {
                var length = firstLength
                var index = -1
                // An empty segment abandons decoding and returns placeholderStrings(21) for the
                // whole table.
                if (data.isEmpty()) return@run placeholderStrings(21)
                while (true) {
                    index++
                    table[count++] = decode(key, prepare(data.substring(index, index + length)))
                    index += length
                    if (index >= data.length) break
                    length = data[index].toInt()
                }
            }
            @Suppress("UNCHECKED_CAST")
            table as Array<String>
        }

        fun prepare(chunk: String): CharArray {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].toInt() xor 0x1a).toChar()
            }
            return chars
        }

        fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 101
                    1 -> 82
                    2 -> 70
                    3 -> 79
                    4 -> 116
                    5 -> 25
                    else -> 26
                }
                // Each position is XORed with key and with a mask that cycles every 7 positions.
                chars[i] = (chars[i].toInt() xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
