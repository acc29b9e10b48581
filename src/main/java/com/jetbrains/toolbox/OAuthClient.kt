/*
 * Builds an authorization request string and exchanges either a redirect's authorization code or a
 * stored refresh value for a JSON token object. The mutable fields state and codeVerifier tie the
 * steps together. buildAuthorizationUrl must run before handleRedirect, because the redirect's
 * state is compared with the stored one and the stored verifier goes into the code exchange. Both
 * exchanges go through fetchToken, which calls sendRequest, rejects error responses and rewrites
 * the relative lifetime as an absolute expiry.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.net.URI
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.util.Base64
import java.util.UUID
import org.tinylog.kotlin.Logger

open class OAuthClient(val clientId: String, private val redirectUri: String, private val audience: String, private val scopes: List<String>, private val progress: ProgressReporter) {

    private var state = ""
    private var codeVerifier = ""

    /**
     * generateState runs first, so each call replaces state, and generateCodeChallenge replaces
     * codeVerifier; building a second URL makes the first one's redirect fail the state check.
     */
    fun buildAuthorizationUrl() =
        generateState().let {
            val codeChallenge = generateCodeChallenge()
            "$clientId${STRINGS[16]}$redirectUri${STRINGS[57]}$audience${STRINGS[14]}$state${STRINGS[41]}${scopes.joinToString(
                STRINGS[24]
            )}${STRINGS[38]}$codeChallenge${STRINGS[19]}"
        }

    fun handleRedirect(downloader: AsyncDownloader, returnedUrl: String): ObjectNode {
        val returnedParams = URI(returnedUrl).parseQuery()
        val returnedState = returnedParams[STRINGS[27]]
        // A mismatch, including a missing parameter (null), throws; on a match the state is
        // regenerated at once, so replaying the same redirect URL fails the comparison.
        if (returnedState != state) {
            throwWithMessage("${STRINGS[34]}$state${STRINGS[31]}$returnedState`")
        } else {
            generateState()
        }
        val error = returnedParams[STRINGS[54]]
        if (!error.isNullOrEmpty()) {
            val errorDescription = returnedParams[STRINGS[40]]
            throwWithMessage("${returnedParams[STRINGS[26]]}${STRINGS[6]}$errorDescription")
        } else {
            val authorizationCode = returnedParams[STRINGS[39]]
            // The state sent in this exchange is the newly generated value, not the one returned
            // in the redirect.
            return if (authorizationCode != null) {
                fetchToken(
                    downloader, mapOf(
                        STRINGS[21] to STRINGS[7], STRINGS[8] to audience,
                        STRINGS[15] to redirectUri,
                        STRINGS[12] to codeVerifier,
                        STRINGS[13] to authorizationCode,
                        STRINGS[42] to state,
                    )
                )
            } else {
                throw IllegalStateException(STRINGS[50])
            }
        }
    }

    /**
     * The token's field under STRINGS[2] is read and sent under that same key; the result is a new
     * object from fetchToken, and the passed token is not modified here.
     */
    fun refresh(downloader: AsyncDownloader, token: ObjectNode): ObjectNode =
        fetchToken(
            downloader, mapOf(
                STRINGS[4] to STRINGS[10],
                STRINGS[46] to audience,
                STRINGS[58] to redirectUri,
                STRINGS[2] to token.get(STRINGS[2]).getString()
            )
        )

    private fun generateState() {
        Logger.debug(STRINGS[43])
        state = UUID.randomUUID().toString()
    }

    /**
     * 64 random bytes encode to an 86-character unpadded URL-safe verifier; the challenge is the
     * digest of its ASCII bytes, encoded with the URL-safe encoder, which keeps padding.
     */
    fun generateCodeChallenge(): String {
        val bytes = ByteArray(64)
        SecureRandom().nextBytes(bytes)
        codeVerifier = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
        return Base64.getUrlEncoder().encodeToString(
            MessageDigest.getInstance(STRINGS[59]).digest(codeVerifier.toByteArray(
                Charsets.US_ASCII)
            )
        ).trimEnd(*charArrayOf())
    }

    /**
     * The token endpoint is clientId followed by two table strings.
     */
    private fun fetchToken(downloader: AsyncDownloader, params: Map<String, String>): ObjectNode {
        val response = sendRequest(downloader, "$clientId${STRINGS[30]}${STRINGS[32]}", params)
        if (hasKey(response, STRINGS[3])) {
            throw IllegalStateException("${STRINGS[49]}${response.get(STRINGS[3]).getString()}")
        } else {
            // The response object is modified in place: one field is removed and an absolute
            // expiry in epoch seconds is added; for example, now = 1000 and a lifetime of 3600
            // store 4600.
            val expiresIn = response.get(STRINGS[23]).readInt(0)
            response.remove(STRINGS[37])
            response.put(STRINGS[52], Instant.now().epochSecond + expiresIn)
            return response
        }
    }

    /**
     * Open and protected so a subclass can replace the network call.
     */
    protected open fun sendRequest(downloader: AsyncDownloader, tokenEndpoint: String, params: Map<String, String>): ObjectNode {
        val task = progress.createTask(STRINGS[55], DisplayMode.INFERIOR)
        return try {
            downloader.requestWithHeaders(tokenEndpoint, null, -1L, task, params, null)
        } catch (e: Throwable) {
            val message = "${STRINGS[22]}${e.message}"
            Logger.warn(message)
            // Any throwable from the download is logged at warn level and then passed to
            // throwWithMessage with the same text.
            throwWithMessage(message)
        }
        finally {
            // Runs on both success and failure, so the progress task is always finished before the
            // result is inspected.
            task.finish()
        }.let {
            val result = it.first
            val body = it.second
            // The pair's first element is the outcome and its second the body; a DownloadError
            // outcome throws before parsing.
            if (result is DownloadError) {
                val message = "${STRINGS[29]}${result.error}"
                throw IllegalStateException(message)
            }
            try {
                return parseFromBytes(body, STRINGS[5])
            } catch (e: Throwable) {
                val message = "${STRINGS[33]}${STRINGS[25]}${e.message}"
                throwWithMessage(message, e)
            }
        }
    }

    companion object OAuthCompanion {
        /**
         * Filled once, when the companion is initialized; every STRINGS index in the class refers
         * to this 60-slot table.
         */
        private val STRINGS: Array<String> = loadStrings()

        // Decodes the packed string table, stored in two parts with different keys.
        @Suppress("UNCHECKED_CAST")
        private fun loadStrings(): Array<String> {
            val table = arrayOfNulls<String>(60)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = 7
            var pos = -1
            var key = 101
            var secondPart = false
            if (data.isEmpty()) return placeholderStrings(60)
            while (true) {
                // The first chunk is 7 characters long. After it, the character at pos holds the
                // next chunk's length, and pos++ skips that character. For example, the first
                // chunk spans 0 to 7, and if data[7].code is 5, the next spans 8 to 13.
                pos++
                table[count++] = decode(key, unmask(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                if (secondPart) {
                    break
                }
                data = ""
                length = data.length
                chunk = 9
                pos = -1
                key = 23
                secondPart = true
            }
            return table as Array<String>
        }

        private fun unmask(s: String): CharArray {
            val chars = s.toCharArray()
            // Only single-character chunks get this extra XOR with 0x5a.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x5a).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 92
                    1 -> 12
                    2 -> 114
                    3 -> 68
                    4 -> 107
                    5 -> 32
                    else -> 90
                }
                // Each character is XORed with the key XORed with a mask that repeats every 7
                // positions; with key 101 at index 8, the mask is 12, so the value is 105.
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
