/*
 * Manages a user's sign-in state: initialize builds the OAuth session, activate turns a redirect
 * into tokens and account data, and per-user token records are kept as one JSON object in the
 * keychain and mirrored into the config store. login and refresh both read a record through
 * lookup, which renews an expired token before it is used. Activation outcomes go to resultChannel
 * subscribers, and stateChannel fires when the cached account response changes. initialize must
 * run before withSession, activate or any token renewal, because session is lateinit.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode
import java.time.Instant
import org.tinylog.kotlin.Logger

/**
 * keychainFileName names the TokenCache entry that storeToken writes and reset clears.
 */
open class AuthManager(
    private val fileSystem: ProgressReporter,
    private val store: ConfigStore,
    private val keychainFileName: String = strings[25]
) {
    /**
     * Carries (success, message) pairs; only activate dispatches here, once on success and once on
     * failure.
     */
    private val resultChannel = ListenerList<Pair<Boolean, String>>()
    private val updateChannel = ListenerList<Unit>()
    private val stateChannel = ListenerList<Unit>()

    /**
     * Assigned only by initialize; activate and lookup check isInitialized and throw a message
     * instead of the language's uninitialized-property error.
     */
    private lateinit var session: OAuthClient
    /**
     * Jackson nodes compare by content, so refresh and reset notify stateChannel only when the
     * fetched data really differs.
     */
    private var lastResponse: ObjectNode = newObject()

    fun initialize() {
        // fetchLicenseInfo makes a network request here and falls back to a fixed value on any
        // failure, so that step cannot make initialize throw.
        session = OAuthClient(fetchLicenseInfo(), baseUrl(), strings[61], OAuthScopes.DEFAULT, fileSystem)
    }

    /**
     * Called before initialize, the uninitialized-session error is caught by runCatching and only
     * logged; no failure reaches the caller.
     */
    fun withSession(installer: InstallerBase) {
        runCatching {
            installer.openExternally(session.buildAuthorizationUrl())
        }.onFailure {
            Logger.warn(it)
        }
    }

    /**
     * Clears the cached ticket, overwrites the keychain record and store entries with empty
     * objects, and then applies NoArgAction. The state event fires only if a non-empty response
     * was cached, so repeated resets notify once.
     */
    fun reset() {
        TokenCache.clear(keychainFileName)
        store.keychain.storeCredential(strings[43], newObject())
        store.setEntries(newObject())
        store.modify(NoArgAction)
        if (!isNullOrEmpty(lastResponse)) {
            lastResponse = newObject()
            reset(stateChannel)
        }
    }

    /**
     * Switches the store's current user to code before fetching that user's ticket and refreshing.
     * If any step throws, the previous user id is restored and the exception is not rethrown.
     */
    fun login(code: String) {
        val previous = store.provider.userId
        store.modify(TitleAction(code))
        val user: FeedSettings = FeedSettings(store)
        runCatching {
            storeToken(user, asObject(lookup(user, code).get(strings[34])))
            refresh()
        }.onFailure {
            store.modify(LabelAction(previous))
        }
    }

    /**
     * The order matters: tokens come from the redirect, the account data is fetched with them, and
     * the record is merged into the existing map, so other users' records survive. The map is then
     * saved to the keychain and store, the ticket is cached, and the new user becomes current
     * before the refresh.
     */
    fun activate(input: String) {
        if (!::session.isInitialized) {
            ThrowableUtils.throwWithMessage(strings[10])
        }
        val observer: FeedSettings = FeedSettings(store)
        runCatching {
            val authToken: ObjectNode = session.handleRedirect(observer, input)
            val remote: ObjectNode = sendUpdateRequest(observer, authToken)
            val previous: ObjectNode = loadState()
            val userId: String = getString(remote.get(strings[57]))
            val id: String = getString(remote.get(strings[46]))
            // An existing record for the same user id is replaced, which keeps one record per
            // user.
            previous.put(userId, objectOf(
                strings[34] to authToken,
                strings[37] to remote
            ))
            store.keychain.storeCredential(strings[43], previous)
            store.setEntries(previous)
            storeToken(observer, authToken)
            store.modify(DescriptionAction(userId))
            refresh()
            resultChannel.dispatch(true to (strings[51] + id + strings[0] + userId + ")"))
        }.getOrElse {
            val message = it.message ?: strings[24]
            Logger.error(it, message)
            resultChannel.dispatch(false to strings[20])
            ThrowableUtils.throwWithMessage(message)
        }
    }

    /**
     * Fetches account data for the current user through lookup, so an expired token is renewed
     * first. Exceptions propagate to the caller.
     */
    fun refresh() {
        val client: FeedSettings = FeedSettings(store)
        val content: ObjectNode = sendRequest(client, asObject(lookup(client, store.provider.userId).get(strings[34])))
        if (lastResponse != content) {
            lastResponse = content
            reset(stateChannel)
        }
    }

    /**
     * Copies the keychain map into the store without changing it.
     */
    fun persist() {
        store.setEntries(loadState())
    }

    fun getResultChannel(): Subscribable<Pair<Boolean, String>> = resultChannel.observable

    fun getStateChannel(): Subscribable<Unit> = stateChannel.observable

    /**
     * Joins two fields of the token object with one space; for example, values "a" and "b" give "a
     * b".
     */
    private fun formatLabel(content: ObjectNode): String {
        return "${getString(content.get(strings[4]))} ${getString(content.get(strings[59]))}"
    }

    /**
     * The checks run in order, and each throws: an empty id, no stored records at all, then an
     * unknown id. The expiry is epoch seconds and defaults to 0 when absent, so a record without
     * one counts as expired. For example, an expiry of 1000 with a current time of 1001 takes the
     * renewal path.
     */
    private fun lookup(n: FeedSettings, t: String): ObjectNode {
        t.isEmpty().apply {
            if (this) {
                ThrowableUtils.throwWithMessage(strings[2])
            }
        }
        val s: ObjectNode = loadState()
        isNullOrEmpty(s).apply {
            if (this) {
                ThrowableUtils.throwWithMessage(strings[36])
            }
        }
        with(s) {
            hasKey(this, t).apply {
                if (!this) {
                    ThrowableUtils.throwWithMessage(strings[3] + t + strings[29])
                }
            }
        }
        val idToken = asObject(s.get(t))
        val tokenResponse = asObject(idToken.get(strings[42]))
        val expiry = getLong(tokenResponse.get(strings[7]), 0)
        // The stored token has expired and has to be refreshed
        if (expiry <= Instant.now().epochSecond) {
            Logger.warn(strings[38] + t + strings[16])
            if (!::session.isInitialized) {
                ThrowableUtils.throwWithMessage(strings[50])
            }
            // The renewed token replaces the record's token field, and the whole map is saved
            // again. Any failure is rethrown with the original as its cause.
            runCatching {
                idToken.put(strings[34], session.refresh(n, tokenResponse))
                s.put(t, idToken)
                store.keychain.storeCredential(strings[6], s)
                store.setEntries(s)
            }.getOrElse {
                ThrowableUtils.throwWithMessage(strings[9] + (it.message ?: ""), it)
            }
        }
        return idToken
    }

    private fun loadState(): ObjectNode {
        return JsonCodec.parse(store.keychain.loadPassword(strings[43]))
    }

    private fun keyPrefix(): String {
        return strings[55]
    }

    /**
     * The tracker is finished before the error check, so a failed download still closes its hidden
     * task.
     */
    private fun sendRequest(client: FeedSettings, token: ObjectNode): ObjectNode {
        val tracker = fileSystem.createTask(strings[17], DisplayMode.HIDDEN)

        val (result, body) = client.request(
            keyPrefix() + strings[56],
            null,
            -1L,
            tracker,
            formatLabel(token)
        )
        tracker.finish()
        if (result is DownloadError) {
            ThrowableUtils.throwWithMessage(strings[18] + result.error)
        }
        return parseFromBytes(body, strings[45])
    }

    /**
     * The URL is built from session.clientId, so this needs an initialized session.
     */
    private fun sendUpdateRequest(client: FeedSettings, authToken: ObjectNode): ObjectNode {
        val progress2 = fileSystem.createTask(strings[28], DisplayMode.HIDDEN)

        val (result2, body) = client.request(
            session.clientId + strings[1],
            null,
            -1L,
            progress2,
            formatLabel(authToken)
        )
        progress2.finish()
        if (result2 is DownloadError) {
            ThrowableUtils.throwWithMessage(strings[48] + result2.error)
        }
        return parseFromBytes(body, strings[30])
    }

    /**
     * Rejects a response whose status field does not equal the expected value, putting the raw
     * body in the message, and returns the ticket text otherwise.
     */
    private fun fetchToken(client: FeedSettings, tokenResponse: ObjectNode): String {
        val progress = fileSystem.createTask(strings[58], DisplayMode.HIDDEN)

        val (result, body) = client.request(
            keyPrefix() + strings[60],
            null,
            -1L,
            progress,
            formatLabel(tokenResponse)
        )
        progress.finish()
        if (result is DownloadError) {
            ThrowableUtils.throwWithMessage(strings[23] + result.error + strings[5] + body)
        }
        val license = parseFromBytes(body, strings[39])
        if (license.get(strings[21]).asText() != strings[53]) {
            ThrowableUtils.throwWithMessage(strings[11] + body)
        }
        val ticket = license.get(strings[19]).asText()
        return ticket
    }

    private fun storeToken(client: FeedSettings, tokenResponse: ObjectNode) {
        val token: String = fetchToken(client, tokenResponse)
        TokenCache.store(keychainFileName, token)
    }

    /**
     * The return inside runCatching leaves the whole function because runCatching is inline. A
     * parse failure is logged, then falls through to the fixed fallback. This request passes
     * 10240L where the others pass -1L.
     */
    private fun fetchLicenseInfo(): String {
        val client: FeedSettings = FeedSettings(store)
        val progress: ProgressTracker = fileSystem.createTask(strings[44], DisplayMode.HIDDEN)
        val (output: DownloadResult, content: ByteArray) = client.request(strings[41], null, 10240L, progress)
        progress.finish()
        if (output !is DownloadError) {
            runCatching {
                val json = decoder.parseLicenseXml(content)
                Logger.info(strings[35] + json + strings[54])
                return json
            }.onFailure {
                Logger.warn(it, it.message ?: strings[32])
            }
        }
        Logger.warn(strings[52])
        return strings[31]
    }

    private fun baseUrl(): String {
        return strings[12]
    }

    companion object {
        /**
         * Built once when the class loads; every index used in the class must stay below 62.
         */
        private val strings: Array<String> = decodeStrings()
        private val decoder = LicenseHelper()

        // Builds the string table from its encoded form
        @Suppress("UNCHECKED_CAST")
        private fun decodeStrings(): Array<String> {
            val table = arrayOfNulls<String>(62)
            var count = 0
            var encoded = ""
            var length = "".length
            var chunkLength = 2
            var offset = -1
            if (encoded.isEmpty()) return placeholderStrings(62)
            outer@ while (true) {
                var key = 39
                offset++
                var chunk = encoded.substring(offset, offset + chunkLength)
                var pass = -1
                while (true) {
                    val decoded = decrypt(key, toChars(chunk))
                    if (pass == 0) {
                        table[count++] = decoded
                        offset += chunkLength
                        if (offset >= length) {
                            return table as Array<String>
                        }
                        chunkLength = encoded[offset].code
                    } else {
                        table[count++] = decoded
                        offset += chunkLength
                        if (offset < length) {
                            chunkLength = encoded[offset].code
                            continue@outer
                        }
                        encoded = ""
                        length = "".length
                        chunkLength = 21
                        offset = -1
                    }
                    key = 21
                    offset++
                    chunk = encoded.substring(offset, offset + chunkLength)
                    pass = 0
                }
            }
        }

        /**
         * Only a one-character chunk is changed, by xoring its single character with 0x13.
         */
        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x13).toChar()
            }
            return chars
        }

        /**
         * Xors each character with key xor a mask chosen by position mod 7; for example, index 8
         * gives 8 % 7 = 1 and uses mask 4. Because xor reverses itself, applying the same key
         * twice returns the input. The result is interned, so equal strings share one instance.
         */
        private fun decrypt(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 39
                    1 -> 4
                    2 -> 99
                    3 -> 123
                    4 -> 8
                    5 -> 89
                    else -> 19
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
