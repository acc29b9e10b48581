/*
 * Downloads one feed file, parses it, and passes its single item to the first app handler that
 * accepts it, with the user shown an error for most failures. Control runs in a fixed order:
 * FeedSettings.request fetches the bytes, the status is checked, FeedParser builds the feed, the
 * item count is checked, and handler.appHandlers is scanned for a match that gets the item through
 * handler.subject.dispatch. A progress task is opened before the request and finished in the
 * finally block on every exit. All log and error text comes from a 16-entry string table built
 * once per class.
 */
package com.jetbrains.toolbox

import org.tinylog.kotlin.Logger

/**
 * Implements () -> Unit so an instance can be run wherever a plain function is expected. invoke
 * only forwards to download.
 */
internal class ArtifactDownloadTask(private val handler: UrlHandler, private val fileName: String) : () -> Unit {
    override fun invoke() {
        download()
    }

    fun download() {
        val states = AppInfo.states
        val feedSettings = FeedSettings(handler.appContext)
        // The progress task is created outside the try so that the finally block can always reach
        // it and finish it.
        val filter = handler.progress.createTask(strings[6], DisplayMode.INFERIOR, true)
        try {
            // The result is a pair: the first part is the status and the second part is the
            // downloaded bytes. Only the status decides which branch runs below.
            val response = feedSettings.request(fileName, null, 1048576L, filter)
            val status = response.first
            val bytes = response.second
            // Cancellation ends the task quietly, with no log entry and no error shown.
            if (status is Cancelled) {
                return
            }
            // Unlike the other failures, a Failure status is thrown rather than shown. The
            // progress task is still finished, and the exception goes on to whoever called invoke.
            if (status is Failure) {
                val message = StringBuilder().append(strings[3]).append(status).toString()
                throw IllegalStateException(message)
            }
            if (status is ErrorResult) {
                Logger.warn(StringBuilder().append(strings[13]).append(fileName).append(status.error).toString())
                handler.logSink.showError(StringBuilder().append(strings[1]).append(status.error).toString())
                return
            }
            // Any status that got past the checks above is cast to DownloadInfo. A status of some
            // other type would throw a ClassCastException here.
            Logger.debug(StringBuilder().append(strings[10]).append(fileName).append(strings[11]).append((status as DownloadInfo).lastModified).toString())
            // Any Throwable from parsing is caught, logged with the file name and shown to the
            // user, so a bad feed ends the task without throwing.
            val feed = try {
                FeedParser(handler.verifier).parseFeed(fileName, bytes)
            } catch (e: Throwable) {
                Logger.warn(StringBuilder().append(strings[4]).append(fileName).append(' ').append(e.message).toString())
                handler.logSink.showError(StringBuilder().append(strings[8]).append(e.message).toString())
                return
            }
            val size = feed.feedItems.size
            Logger.info(StringBuilder().append(strings[12]).append(size).append(strings[9]).append(fileName).toString())
            // The loop only logs item names. When states is null it stops after the first item.
            for (feedItem in feed.feedItems) {
                Logger.debug(feedItem.fullName)
                // Stops early when no state table is present
                if (states == null) {
                    break
                }
            }
            Logger.debug(StringBuilder().append(strings[7]).append(fileName).toString())
            // Exactly one item is required. An empty feed and a feed with two or more items both
            // reach this same warning and error.
            if (size != 1) {
                Logger.warn(strings[2])
                handler.logSink.showError(strings[15])
                return
            }
            val item = feed.feedItems.first()
            // The first handler whose matches returns true gets the item, and no later handler is
            // tried. When states is null only the first handler is checked.
            for (candidate in handler.appHandlers) {
                if (candidate.matches(item)) {
                    Logger.info(StringBuilder().append(strings[14]).append(item.fullName).toString())
                    handler.subject.dispatch(item)
                    return
                }
                if (states == null) {
                    break
                }
            }
            // Reached only when no handler matched. The item digest is logged so the unmatched
            // item can be identified.
            Logger.warn(StringBuilder().append(strings[5]).append(item.digest).toString())
            handler.logSink.showError(strings[0])
            return
        } finally {
            filter.finish()
        }
    }

    companion object {
        /**
         * Built once when the companion object is initialized. It has 16 entries because the code
         * above reads indexes 0 through 15.
         */
        private val strings: Array<String> = buildStrings()

        // Decodes the string table, which is stored in two encoded blocks
        private fun buildStrings(): Array<String> {
            val result = Array(16) { "" }
            var index = 0
            var encoded = ""
            var length = "".length
            var segmentLength = '\u001d'
            var pos = -1
            if (encoded.isEmpty()) return placeholderStrings(16)
            l1@ while (true) {
                var key = 99
                pos++
                var segment = encoded.substring(pos, pos + segmentLength.code)
                var stage = -1
                while (true) {
                    val decoded = decodeString(key, toXorChars(segment))
                    if (stage == 0) {
                        result[index++] = decoded
                        pos += segmentLength.code
                        if (pos >= length) {
                            return result
                        }
                        segmentLength = encoded[pos]
                    } else {
                        result[index++] = decoded
                        pos += segmentLength.code
                        if (pos < length) {
                            segmentLength = encoded[pos]
                            continue@l1
                        }
                        encoded = ""
                        length = "".length
                        segmentLength = '!'
                        pos = -1
                    }
                    key = 8
                    pos++
                    segment = encoded.substring(pos, pos + segmentLength.code)
                    stage = 0
                }
            }
        }

        /**
         * Only a string shorter than two chars has its first char XORed with 0x3d. Longer strings
         * come back unchanged.
         */
        private fun toXorChars(text: String): CharArray {
            val chars = text.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x3d).toChar()
            }
            return chars
        }

        /**
         * Each char is XORed with key xor mask, and the mask repeats every 7 positions. For
         * example, position 8 uses the same mask as position 1. The result is interned, so equal
         * strings share one instance.
         */
        private fun decodeString(key: Int, chars: CharArray): String {
            val length = chars.size
            var pos = 0
            while (true) {
                if (length <= pos) {
                    return String(chars).intern()
                }
                val ch = chars[pos]
                val mask = when (pos % 7) {
                    0 -> 36
                    1 -> 3
                    2 -> 110
                    3 -> 119
                    4 -> 94
                    5 -> 24
                    else -> 61
                }
                chars[pos] = (ch.code xor (key xor mask)).toChar()
                pos++
            }
        }
    }
}
