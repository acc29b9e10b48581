/*
 * Performs HTTP requests and resumable file downloads over OkHttp, turning each response into a
 * DownloadResult paired with its body bytes. Every public method builds its request through
 * buildRequest, which adds a fixed set of headers plus optional auth and range headers. Each
 * request then runs on a fresh client from buildClient, configured from the proxy and certificate
 * settings in AppContext. When a call fails to execute, callers get an ErrorResult instead of an
 * exception, and toResult maps non-2xx codes to error results as well. download repeatedly calls
 * downloadTo, which appends to the destination file from its current length and reports progress
 * to a ProgressTracker; header names and messages come from the strings table filled in the
 * companion initializer.
 */
package com.jetbrains.toolbox

import okhttp3.OkHttpClient
import okhttp3.Headers
import okhttp3.Call
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlinx.coroutines.suspendCancellableCoroutine
import okio.buffer
import okio.appendingSink
import org.tinylog.kotlin.Logger
import java.io.File
import java.io.InterruptedIOException
import java.net.ConnectException
import java.net.InetSocketAddress
import java.net.Proxy
import java.time.Duration

// Other callers name this class AsyncDownloader.
typealias AsyncDownloader = FeedSettings

/**
 * The class keeps no mutable state of its own, and settings is read on every client build, so
 * proxy changes apply from the next request on.
 */
@Suppress("UsePropertyAccessSyntax")
class FeedSettings(private val settings: AppContext) {
    fun requestWithHeaders(url: String, auth: String?, totalSize: Long, tracker: ProgressTracker, headers: Map<String, String>, range: String?): Pair<DownloadResult, ByteArray> {
        // Headers.Builder.add keeps repeated names as separate entries rather than replacing
        // earlier ones.
        val hb = Headers.Builder()
        headers.forEach { (name, value) ->
            hb.add(name, value)
        }
        val rb = buildRequest(url, auth, range).headers(hb.build())
        val response = try {
            buildClient().newCall(rb.build()).execute()
        } catch (e: Throwable) {
            // A failure to execute, such as an I/O error, becomes an ErrorResult carrying the
            // exception message or a fallback text, paired with an empty body.
            return ErrorResult(e.message ?: strings[11]) to ByteArray(0)
        }
        return response.bodyResult()
    }

    fun requestWithBody(
        url: String,
        auth: String?,
        totalSize: Long,
        tracker: ProgressTracker,
        params: ObjectNode
    ): Pair<DownloadResult, ByteArray> {
        // The params node is serialized and sent as the POST body, with a media type taken from
        // the strings table.
        val request = buildRequest(url, auth, null)
            .post(
                serialize(params).toRequestBody(
                    strings[23].toMediaType()
                )
            )

        val response = try {
            buildClient().newCall(request.build()).execute()
        } catch (e: Throwable) {
            return ErrorResult(e.message ?: strings[11]) to ByteArray(0)
        }

        return response.bodyResult()
    }

    // A body that can't be read whole is an error, not a success with an empty body
    private fun Response.bodyResult(): Pair<DownloadResult, ByteArray> {
        val body = readBody() ?: return ErrorResult(strings[12] + request.url) to ByteArray(0)
        return toResult(this) to body
    }

    /**
     * Returns null both when the response has no body and when reading it throws; only the
     * throwing case is logged with the request URL. bytes() reads the whole body into memory and
     * closes it.
     */
    private fun Response.readBody(): ByteArray? =
        try {
            this.body?.bytes()
        } catch (e: Throwable) {
            Logger.error(e, strings[12] + this.request.url)
            null
        }

    fun request(
        url: String,
        auth: String?,
        totalSize: Long,
        tracker: ProgressTracker,
        range: String? = null
    ): Pair<DownloadResult, ByteArray> {
        val request = buildRequest(url, auth, range)
            .get().build()

        val response = try {
            buildClient().newCall(request).execute()
        } catch (ce: ConnectException) {
            // A refused connection gets its own message naming the target host; every other
            // failure falls through to the generic handler.
            return ErrorResult(strings[28] + request.url.host + strings[32]) to ByteArray(0)
        } catch (e: Throwable) {
            return ErrorResult(e.message ?: strings[11]) to ByteArray(0)
        }

        return response.bodyResult()
    }

    /**
     * Suspends on await instead of blocking the thread. Unlike request, it reads the body through
     * byteStream and substitutes an empty array when there is no body, rather than going through
     * bodyResult.
     */
    suspend fun requestAsync(
        url: String,
        auth: String?,
        totalSize: Long,
        tracker: ProgressTracker,
        range: String? = null
    ): Pair<DownloadResult, ByteArray> {
        val request = buildRequest(url, auth, range)
            .get().build()

        val response = try {
            buildClient().newCall(request).await()
        } catch (ce: ConnectException) {
            return ErrorResult(strings[37] + request.url.host + strings[32]) to ByteArray(0)
        } catch (e: Throwable) {
            return ErrorResult(e.message ?: strings[11]) to ByteArray(0)
        }

        val body = response.body?.byteStream()?.use { it.readBytes() }
        return toResult(response) to (body ?: ByteArray(0))
    }

    /**
     * Bridges OkHttp's callback API to a suspension. enqueue runs the call on OkHttp's dispatcher
     * and ContinuationCallback resumes the coroutine, while the cancellation handler is given the
     * call so that cancelling the coroutine can act on it.
     */
    private suspend fun Call.await(): Response = suspendCancellableCoroutine { continuation ->
        enqueue(ContinuationCallback(continuation))
        continuation.invokeOnCancellation(SafeCloseHandler(this))
    }

    /**
     * Every request carries three fixed headers plus one added last, and auth and range headers
     * are added only when non-null. header() replaces an earlier value of the same name, while
     * addHeader appends.
     */
    private fun buildRequest(url: String, auth: String?, range: String?): Request.Builder {
        val request = Request.Builder().url(url)
            .header(strings[26], SystemInfoHolder.systemInfo)
            .header(strings[42], strings[38])
            .header(strings[14], strings[18])
        if (auth != null) {
            request.addHeader(strings[39], auth)
        }
        if (range != null) {
            request.addHeader(strings[43], range)
        }
        request.addHeader(strings[9], strings[25])
        return request
    }

    /**
     * Codes outside 200..299 map to error results, except 304, which becomes NotModified; a 400
     * also logs the URL and the request headers at debug level. For 2xx, the length is fileLength
     * when given, otherwise a response header parsed as Long, and 0 when that header is missing or
     * not numeric.
     */
    private fun toResult(response: Response, fileLength: Long? = null): DownloadResult {
        val code = response.code
        return if (code !in (200..299)) {
            when (code) {
                304 -> NotModified
                400 -> {
                    Logger.debug(strings[4] + response.request.url + strings[7])
                    Logger.debug(response.request.headers.toString())
                    ErrorResult(strings[16])
                }

                401 -> ErrorResult(strings[0])
                403 -> ErrorResult(strings[29])
                404 -> ErrorResult("${response.request.url}${strings[33]}")
                500 -> ErrorResult(strings[36])
                else -> ErrorResult(strings[45] + response.code)
            }
        } else {
            DownloadInfo(
                null,
                response.header(strings[47]),
                response.header(strings[6]),
                null,
                response.header(strings[17]),
                fileLength ?: response.header(strings[46])?.toLongOrNull() ?: 0L
            )
        }
    }

    /**
     * Makes up to 20 attempts, each resuming from the file's current length, so bytes written by a
     * failed attempt are kept. Any non-error result, such as success, NotModified or Cancelled,
     * returns at once. The pause grows linearly: 0 s after the first failure, 1 s after the
     * second, up to 19 s after the twentieth, or 190 s in total.
     */
    fun download(url: String, destinationFile: File, totalSize: Long, tracker: ProgressTracker): DownloadResult {
        tracker.setProgress(totalSize)
        // The same builder is reused across attempts, and downloadTo sets its resume header with
        // header(), so each attempt replaces the previous value instead of adding another.
        val request = buildRequest(url, null, null).get()
        val maxRetries = 20
        for (i in 0 until maxRetries) {
            val result = downloadTo(request, destinationFile.length(), destinationFile, totalSize, tracker)
            if (result !is ErrorResult) {
                return result
            } else {
                Logger.info(strings[22] + result.error + strings[34])
            }
            Thread.sleep(i * 1000L)
        }
        return ErrorResult(strings[5] + url + strings[20] + maxRetries + strings[1])
    }

    private fun downloadTo(
        request: Request.Builder,
        startAt: Long,
        destinationFile: File,
        total: Long,
        tracker: ProgressTracker
    ): DownloadResult {
        // A total of -1 skips the check. Otherwise a file already longer than the total is an
        // error and no request is made; for example, startAt 120 with total 100 fails here.
        if (total != -1L && startAt > total) return ErrorResult(strings[2] + startAt + strings[21] + total)
        if (startAt > 0) {
            // The value is a prefix, then the offset, then a dash; an offset of 4096 gives the
            // prefix followed by 4096-.
            request.header(strings[10], strings[15] + startAt + '-')
        }
        val call = buildClient().newCall(request.build())
        val response = try {
            call.execute()
        } catch (e: Throwable) {
            return ErrorResult(e.message ?: strings[31])
        }
        Logger.info(strings[35] + response.request.url)
        // The subscription holding a CloseCallback for the call is closed whenever use exits,
        // including the early returns inside the loop, because use is inline.
        return tracker.getOnStart().subscribe(CloseCallback(call)).use {
            // Non-2xx and bodiless responses write nothing and go straight to toResult with length
            // 0; a 2xx response without a body therefore yields a DownloadInfo of length 0.
            val source = response.body?.takeIf { response.code in 200..299 }?.source() ?: return@use toResult(response, 0L)
            // Append mode makes resumed bytes land after the existing ones.
            val sink = destinationFile.appendingSink().buffer()
            val buffer = sink.buffer
            source.use {
                sink.use {
                    while (true) {
                        try {
                            // Reads up to 16 KiB directly into the sink's buffer, and flush writes
                            // them to the file on every pass, so the file length matches what was
                            // received before any failure and the next attempt resumes from there.
                            // A negative read marks the end of the body.
                            val read = source.read(buffer, 16L * 1024)
                            sink.flush()
                            if (read < 0) break
                            tracker.addProgress(read)
                            // Tracker cancellation cancels the call and reports Cancelled. A call
                            // cancelled elsewhere counts as Cancelled only if the tracker is also
                            // cancelled; otherwise it is an error.
                            if (tracker.isCancelled()) {
                                call.cancel()
                                return Cancelled
                            }
                            if (call.isCanceled()) {
                                return if (tracker.isCancelled()) Cancelled else ErrorResult(strings[13])
                            }
                        } catch (ie: InterruptedIOException) {
                            call.cancel()
                            return ErrorResult(strings[19])
                        } catch (e: Throwable) {
                            call.cancel()
                            return ErrorResult(e.message ?: strings[31])
                        }
                    }
                }
            }
            // The length reported is that of the whole file, including bytes from earlier
            // attempts.
            toResult(response, destinationFile.length())
        }
    }

    /**
     * A new client is built for every request, so proxy and certificate settings are read fresh
     * each time.
     */
    private fun buildClient() = OkHttpClient.Builder().configureProxy().configureTimeouts().applyInterceptors().build()

    private fun OkHttpClient.Builder.configureTimeouts(): OkHttpClient.Builder {
        // In OkHttp a zero duration disables a timeout, so reads, writes and connects can wait
        // indefinitely; retryOnConnectionFailure lets OkHttp itself retry some connection
        // failures.
        val duration = Duration.ZERO
        readTimeout(duration)
        writeTimeout(duration)
        connectTimeout(duration)
        return retryOnConnectionFailure(true)
    }

    private fun OkHttpClient.Builder.configureProxy(): OkHttpClient.Builder {
        if (settings.provider.proxyEnabled) {
            val host = settings.provider.proxyHost
            val port = settings.provider.proxyPort
            proxy(
                Proxy(
                    Proxy.Type.HTTP,
                    InetSocketAddress(host, port)
                )
            )
            // HeaderInjector is installed only together with the HTTP proxy.
            addInterceptor(HeaderInjector(settings))
        }
        return this
    }

    private fun OkHttpClient.Builder.applyInterceptors(): OkHttpClient.Builder {
        // Applies the trust configuration from settings.certificates to the client builder.
        settings.certificates.applyTrustManager(this)
        return this
    }

    companion object {
        private val strings: Array<String>

        // Decodes two packed segments of length-prefixed entries, each with its own key
        init {
            // The segments fill fifty slots between them; when the data string is empty,
            // placeholderStrings fills them instead.
            val decoded = arrayOfNulls<String>(50)
            var count = 0
            var data = ""
            var length = data.length
            var chunk = '\u0016'.code
            var pos = -1
            var key = 25
            var secondSegment = false
            if (data.isEmpty()) placeholderStrings(50).copyInto(decoded) else while (true) {
                // pos starts at -1 so that the increment lands on the first entry, whose length is
                // preset (22 for the first segment). After each entry, pos points at the next
                // entry's length char, which is read as chunk and then skipped by the next
                // increment.
                pos++
                decoded[count++] = decode(key, toChars(data.substring(pos, pos + chunk)))
                pos += chunk
                if (pos < length) {
                    chunk = data[pos].code
                    continue
                }
                // After the first segment, data, length, the first entry's length and the key are
                // reset for the second segment, and the loop stops once that segment ends.
                if (secondSegment) break
                secondSegment = true
                data = ""
                length = data.length
                chunk = '/'.code
                pos = -1
                key = 76
            }
            @Suppress("UNCHECKED_CAST")
            strings = decoded as Array<String>
        }

        private fun toChars(s: String): CharArray {
            val chars = s.toCharArray()
            // An entry shorter than two chars gets an extra xor with 0xb on its single char before
            // decode runs.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0xb).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                // The mask cycles every seven positions, so index 9 uses the same mask as index 2,
                // and each char is xored with key xor mask. intern() makes equal results share one
                // instance.
                val mask = when (index % 7) {
                    0 -> 99
                    1 -> 85
                    2 -> 80
                    3 -> 108
                    4 -> 57
                    5 -> 92
                    else -> 11
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }
}
