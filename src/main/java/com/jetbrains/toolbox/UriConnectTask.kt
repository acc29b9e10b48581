/*
 * Processes one URL in stages and returns early when the context is closed, when the URL is not a
 * valid URI, when no build can be resolved, or when its first path segment matches a fixed value.
 * Otherwise it reads a project name and a tool id from the query and looks up a matching project.
 * It then resolves a build record from the URL's host and hands a launch block to
 * LicenseRefresher.launch. Resolution failures and launch outcomes are reported through
 * context.events.reportExtensionUsage, with a source and tracking id derived from the query. All
 * messages and keys come from two string tables decoded at class load.
 */
package com.jetbrains.toolbox

import java.net.URI
import org.tinylog.kotlin.Logger

/**
 * Handles an incoming URL: resolves the item it points to, launches it in the background
 * and reports whether the launch succeeded.
 */
internal class UriConnectTask(private val context: ToolboxContext, private val url: String) : () -> Unit {

    /**
     * Lets the task stand wherever a () -> Unit is expected; it only forwards to connect.
     */
    override fun invoke() {
        connect()
    }

    fun connect() {
        // A closed context ends the task at once, with a warning and no events report.
        if (context.isClosed) {
            Logger.warn(strings[0] + url)
            return
        }

        Logger.info(strings[8] + url)

        // The URL is trimmed before parsing; a parse failure is logged to both Logger and
        // context.logSink and ends the task without an events report.
        val uri = try {
            URI(url.trim())
        } catch (e: Throwable) {
            Logger.info(e, strings[10] + url + strings[17])
            context.logSink.debug(strings[7] + url)
            return
        }

        val params = uri.parseQuery()
        // projectName is null when the query lacks this key; classifyPrefix then receives an empty
        // string, and explicitProject stays null without a lookup.
        val projectName = params[strings[11]]
        val projectType = classifyPrefix(projectName ?: "")
        val explicitProject = projectName?.let { context.projects.findProject(ConnectionRequest(it)) }

        val toolId = params[strings[3]]
        // With a tool id in the query, source is strings[15] and the tracking id is null. Without
        // one, source is strings[14], and the tracking id is strings[9] when a project was found
        // or strings[2] otherwise.
        val deliveryChannel = toolId?.let { strings[15] to null } ?: (strings[14] to if (explicitProject != null) strings[9] else strings[2])
        val source = deliveryChannel.first
        val trackingId = deliveryChannel.second

        val resolved = try {
            // The tool type passed to resolveBuild is the URL's host, not a query value; toolId
            // may still be null here.
            val toolType = UrlUtils.getHost(url)
            val record = context.resolveBuild(url, toolType, toolId)
            // The record's raw state name becomes the tool name in every later usage report.
            record.rawState.name to record
        } catch (e: Throwable) {
            Logger.warn(e, strings[13] + url + " " + e.message)
            // No record exists at this point, so the failed usage is reported with strings[6] in
            // place of a tool name.
            context.events.reportExtensionUsage(strings[6], source, projectType, trackingId, false)
            context.logSink.debug(strings[4] + url + strings[1] + e.message)
            return
        }

        val toolName = resolved.first
        val build = resolved.second
        val agent = UrlUtils.getFirstPathSegment(url)
        // A matching first path segment ends the task after logging, before any session is created
        // and without a usage report.
        if (agent == strings[5]) {
            Logger.info(strings[16])
            return
        }

        LicenseRefresher.launch {
            // AppInfo.states is read once when the block starts; below, it decides whether a
            // project launch also falls through to the URL launch.
            val states = AppInfo.states
            try {
                val session = context.installManager.createSession(build)
                run steps@{
                    // When a project was found, its name is launched and success is reported; the
                    // rest of the block is skipped only when states is non-null. With states null,
                    // the URL launch below also runs, and success is reported a second time.
                    if (explicitProject != null) {
                        session.launchPath(explicitProject.name)
                        context.events.reportExtensionUsage(toolName, source, projectType, trackingId, true)
                        // with states set, the direct launch below is skipped
                        if (states != null) return@steps
                    }
                    // A project name that classifyPrefix does not recognize goes to
                    // ErrorLogger.throwAllWithMessage; anything thrown there lands in the catch
                    // below and is reported as a failure.
                    if (projectName != null && projectType == null) {
                        ErrorLogger.throwAllWithMessage(sessionStrings[5])
                    }
                    // launchPathUnchecked receives the whole URL rather than a project name.
                    session.launchPathUnchecked(url)
                    context.events.reportExtensionUsage(toolName, source, projectType, trackingId, true)
                }
                Logger.info(sessionStrings[1] + url)
            } catch (e: Throwable) {
                Logger.warn(sessionStrings[4] + url + sessionStrings[0] + e.message)
                context.logSink.debug(sessionStrings[3] + build.rawState.displayTitle + sessionStrings[2] + e.message)
                context.events.reportExtensionUsage(toolName, source, projectType, trackingId, false)
            }
        }
    }

    private companion object {
        private val strings: Array<String> = decodeStrings()
        private val sessionStrings: Array<String> = decodeSessionStrings()

        /**
         * Builds the 18-entry table from length-prefixed chunks in two phases: chunks of the first
         * key are decoded with mask 18; when that key runs out, the loop switches to a second key
         * with starting length 'A' (65) and mask 69. Every chunk after the first in each key takes
         * its length from the character just before it; the first key's starting length is ':'
         * (58).
         */
        private fun decodeStrings(): Array<String> {
            val result = Array(18) { "" }
            var index = 0
            var key = ""
            var keyLength = key.length
            var chunkLength: Char = ':'
            var offset = -1
            if (key.isEmpty()) return placeholderStrings(18)
            outer@ while (true) {
                var mask = 18
                offset++
                var chunk = key.substring(offset, offset + chunkLength.code)
                var secondPart = false
                while (true) {
                    // index keeps growing across both phases, so the two keys together must yield
                    // at most 18 chunks.
                    result[index++] = decode(toCharArrayXor(chunk), mask)
                    offset += chunkLength.code
                    if (offset < keyLength) {
                        chunkLength = key[offset]
                        // Still in the first phase, so the outer loop restarts and reads the next
                        // chunk with mask 18.
                        if (!secondPart) continue@outer
                    } else if (secondPart) {
                        break@outer
                    } else {
                        // The first key is used up; the state moves to the start of the second
                        // key, and offset -1 makes the increment below land on 0.
                        key = ""
                        keyLength = key.length
                        chunkLength = 'A'
                        offset = -1
                    }
                    mask = 69
                    offset++
                    chunk = key.substring(offset, offset + chunkLength.code)
                    secondPart = true
                }
            }
            return result
        }

        private fun toCharArrayXor(input: String): CharArray {
            val chars = input.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 'e'.code).toChar()
            }
            return chars
        }

        private fun decode(chars: CharArray, mask: Int): String {
            val count = chars.size
            for (i in 0 until count) {
                val base = chars[i]
                val offset = when (i % 7) {
                    0 -> 50
                    1 -> 70
                    2 -> 55
                    3 -> 81
                    4 -> 89
                    5 -> 19
                    else -> 101
                }
                // For mask 18 and i = 8, 8 % 7 = 1 picks 70, so the char is XORed with 18 xor 70 =
                // 84.
                chars[i] = (base.code xor (mask xor offset)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Uses the same two-phase scheme as decodeStrings for the six-entry session table: the
         * first key starts with length 6 and mask 76, the second with length 28 and mask 54, and
         * both go through their own XOR helpers.
         */
        private fun decodeSessionStrings(): Array<String> {
            val result = Array(6) { "" }
            var index = 0
            var key = ""
            var keyLength = key.length
            var chunkLength: Char = '\u0006'
            var offset = -1
            if (key.isEmpty()) return placeholderStrings(6)
            outer@ while (true) {
                var mask = 76
                offset++
                var chunk = key.substring(offset, offset + chunkLength.code)
                var secondPart = false
                while (true) {
                    result[index++] = decodeSession(sessionCharArrayXor(chunk), mask)
                    offset += chunkLength.code
                    if (offset < keyLength) {
                        chunkLength = key[offset]
                        if (!secondPart) continue@outer
                    } else if (secondPart) {
                        break@outer
                    } else {
                        key = ""
                        keyLength = key.length
                        chunkLength = '\u001c'
                        offset = -1
                    }
                    mask = 54
                    offset++
                    chunk = key.substring(offset, offset + chunkLength.code)
                    secondPart = true
                }
            }
            return result
        }

        private fun sessionCharArrayXor(input: String): CharArray {
            val chars = input.toCharArray()
            // Only a one-character chunk gets this extra XOR with 'I' before decodeSession.
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 'I'.code).toChar()
            }
            return chars
        }

        private fun decodeSession(chars: CharArray, mask: Int): String {
            val count = chars.size
            for (i in 0 until count) {
                val base = chars[i]
                val offset = when (i % 7) {
                    0 -> 94
                    1 -> 90
                    2 -> 111
                    3 -> 54
                    4 -> 55
                    5 -> 12
                    else -> 73
                }
                // For mask 76 and i = 8, 8 % 7 = 1 picks 90, so the char is XORed with 76 xor 90 =
                // 22.
                chars[i] = (base.code xor (mask xor offset)).toChar()
            }
            return String(chars).intern()
        }
    }
}
