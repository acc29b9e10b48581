/*
 * Turns a downloaded feed response into a ParsedFeed in a fixed order. The bytes are passed to the
 * transport for verification, Brotli-decompressed and parsed as JSON. The result must be a JSON
 * object, which is then split into included feeds, feed items and patches. Each stage passes its
 * failure to throwWithMessage with a stage-specific message, and the verification stage also adds
 * the response size and a Base64 copy of the start of the response. Message strings come from a
 * 22-entry table that is built once in the companion.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.io.ByteArrayInputStream
import java.util.Base64
import org.brotli.dec.BrotliInputStream
import org.tinylog.kotlin.Logger

class FeedParser(private val transport: Transport) {
    fun parseFeed(url: String, response: ByteArray): ParsedFeed {
        // The header is built before verification so that a failure can show what arrived. Base64
        // covers at most the first 1024 * 1024 = 1,048,576 bytes, so a 3 MB response contributes
        // only its first megabyte.
        val header = messages[10] + response.size + messages[18] +
                Base64.getEncoder().encodeToString(response.take(1024 * 1024).toByteArray()) + messages[1]

        val verified = try {
            transport.verify(response)
        } catch (e: Throwable) {
            throwWithMessage(header + messages[0] + e.message, e)
        }

        val rawBytes = try {
            decode(verified)
        } catch (e: Throwable) {
            throwWithMessage(messages[9] + messages[12] + e.message, e)
        }

        val feedJson = try {
            JsonCodec.parse(rawBytes)
        } catch (e: Throwable) {
            // The parse error is logged at debug level with its stack trace before it is handed to
            // throwWithMessage.
            Logger.debug(e, messages[14] + e.message)
            throwWithMessage(messages[11] + e.message, e)
        }

        // JSON that parses but is not an object, such as an array, is logged at debug level and
        // rejected here.
        if (feedJson !is ObjectNode) {
            Logger.debug(messages[17] + feedJson)
            throwWithMessage(messages[4])
        }

        return buildFeed(url, feedJson.asObjectOrEmpty())
    }

    private fun buildFeed(url: String, feedNode: ObjectNode): ParsedFeed {
        // All three sections are read before failing, so every error is reported together.
        val includedFeeds = runCatching { FeedSections.loadNames(feedNode) }
        val feedItems = runCatching { FeedSections.loadInfos(feedNode) }
        val patches = runCatching { FeedSections.readReleases(feedNode) }

        val errors = listOf(includedFeeds, feedItems, patches).mapNotNull { it.exceptionOrNull() }
        if (errors.isNotEmpty()) {
            throwsAll(errors)
        }

        // The first argument is read as a string field of the feed node and is logged below as
        // feedGenerationTime.
        val feed = ParsedFeed(
            feedNode.get(messages[13]).getString(),
            includedFeeds.getOrThrow(), feedItems.getOrThrow(), patches.getOrThrow()
        )

        Logger.debug(
            messages[20] + url + messages[12] + messages[16] + feed.feedGenerationTime +
                    messages[5] + feed.includedFeeds.size + messages[7] + feed.feedItems.size + messages[15] + feed.patches.size
        )
        return feed
    }

    private fun decode(compressed: ByteArray): ByteArray {
        // The whole decompressed stream is read into memory. Each use block closes its stream, the
        // Brotli stream first and then the byte stream.
        return ByteArrayInputStream(compressed).use { compressedStream ->
            BrotliInputStream(compressedStream).use { stream ->
                stream.readAllBytes()
            }
        }
    }

    companion object {
        // String constants are stored XOR-encoded and unpacked once when the class loads.
        @Suppress("UNCHECKED_CAST")
        private val messages: Array<String> = arrayOfNulls<String>(22).also { table ->
            val next = unpack("", 2, 119, table, 0)
            unpack("", 17, 18, table, next)
        } as Array<String>

        // Each chunk after the first is prefixed by a char holding its length.
        private fun unpack(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
            var slot = start
            var length = firstLength
            var index = 0
            if (packed.isEmpty()) return placeholderStrings(table.size).copyInto(table).size
            while (true) {
                table[slot++] = unscramble(key, packed.substring(index, index + length))
                index += length
                if (index >= packed.length) {
                    return slot
                }
                length = packed[index].code
                index++
            }
        }

        private fun unscramble(key: Int, chunk: String): String {
            val chars = chunk.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5e).toChar()
            }
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 30
                    1 -> 80
                    2 -> 44
                    3 -> 61
                    4 -> 113
                    5 -> 54
                    else -> 94
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
