/*
 * Implements LogSink by showing debug and info messages as desktop notifications and by sending
 * progress and timer state as D-Bus signals on the session bus. Both paths get the session
 * connection on each call and catch every failure, logging it through tinylog instead of throwing.
 * Each notification passes the id from the previous Notify call as its replaces id, so a new
 * message takes the place of the last one instead of stacking. Every bus name, interface and key
 * comes from the strings table, filled once when the companion object is initialized.
 */
package com.jetbrains.toolbox

import org.freedesktop.dbus.DBusConnection
import org.freedesktop.dbus.DBusSignal
import org.freedesktop.dbus.UInt32
import org.freedesktop.dbus.Variant
import org.tinylog.kotlin.Logger

class DesktopNotifier : LogSink {
    /**
     * Zero asks the notification service for a new notification. After each successful Notify call
     * it holds the returned id.
     */
    private var lastNotificationId = UInt32(0L)
    override fun debug(msg: String) {
        notify(LogSink.factory.name, NotificationIcon.DEFAULT.path, msg)
    }

    override fun info(msg: String) {
        notify(LogSink.factory.name, strings[13], msg)
    }

    override fun onEvent(event: ProgressSnapshot) {
        val totalBytes = event.total
        val downloadedBytes = event.completed
        val mode = event.state
        // Progress counts only when the total is known and the completed count does not exceed it.
        // With total 200 and completed 50, the signal carries the flag and a fraction of 0.25.
        // With total 0, only the flag is sent, as false.
        val showProgress = totalBytes > 0L && downloadedBytes <= totalBytes
        var state = arrayOf<Pair<String, Any>>(
            strings[3] to (showProgress && mode == DisplayMode.NORMAL)
        )
        if (showProgress) {
            state += strings[10] to downloadedBytes.toDouble() / totalBytes
        }
        sendSignal(*state)
    }

    override fun onTick(remainingTime: Long) {
        // The flag is true only while time remains, and the raw remaining value is sent alongside
        // it.
        sendSignal(
            strings[4] to (remainingTime > 0L),
            strings[8] to remainingTime,
        )
    }

    private fun sendSignal(vararg state: Pair<String, Any>) {
        val errorHintPrefix = strings[6]
        runCatching {
            val connection = getConnection()
            val signal = DBusSignal(
                null,
                "",
                strings[7],
                strings[1],
                strings[0],
                strings[15],
                HashMap<String, Any>().apply { putAll(state) }
            )
            connection.sendSignal(signal)
        }.onFailure {
            // The prefix was read before the attempt, so logging does not depend on anything
            // inside the failed block.
            Logger.error(it, errorHintPrefix + it.message)
        }
    }


    companion object {
        private val strings: Array<String> = ArrayList<String>().apply {
            unpack("", 6, 15, this)
            unpack("", 50, 14, this)
        }.toTypedArray()

        // Splits a packed constant into length-prefixed parts and decodes each of them.
        private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
            var length = firstLength
            var start = 0
            // An empty input is filled from placeholderStrings(19), skipping as many entries as
            // the list already holds, so the second call adds only entries past those from the
            // first.
            if (packed.isEmpty()) { into.addAll(placeholderStrings(19).drop(into.size)); return }
            while (true) {
                into += decode(key, mask(packed.substring(start, start + length)))
                start += length
                if (start >= packed.length) return
                // After each part, the next character's code gives the next part's length and is
                // then skipped. With first length 2, the input "ab", a character of code 3, then
                // "xyz" yields "ab" and then "xyz".
                length = packed[start].code
                start++
            }
        }

        // Flips the single character of a one-character constant before decoding.
        private fun mask(value: String): CharArray {
            val chars = value.toCharArray()
            if (chars.size < 2) {
                // Only a single-character part gets this extra XOR; longer parts reach decode
                // unchanged.
                chars[0] = (chars[0].code xor 0x74).toChar()
            }
            return chars
        }

        // Decodes an obfuscated string constant with the given key.
        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val salt = when (i % 7) {
                    0 -> 35
                    1 -> 92
                    2 -> 108
                    3 -> 40
                    4 -> 30
                    5 -> 69
                    else -> 116
                }
                chars[i] = (chars[i].code xor (key xor salt)).toChar()
            }
            return String(chars).intern()
        }
    }

    private fun getConnection() = DBusConnection.getConnection(DBusConnection.SESSION)

    private fun notify(
        title: String, icon: String,
        message: String
    ) {
        val errorPrefix = strings[14]
        runCatching {
            val connection = getConnection()
            val notificationsObj =
                connection.getRemoteObject(
                    strings[5],
                    strings[18], INotifications::class.java,
                )

            // In order, the arguments are the app name, replaces id, icon, summary, body, no
            // actions, one hint and a timeout of 5000 milliseconds.
            lastNotificationId = notificationsObj.Notify(
                title, lastNotificationId, icon,
                title,
                message,
                emptyList(),
                mapOf(strings[2] to Variant(strings[9])),
                5000
            )
        }.onFailure {
            Logger.error(it, errorPrefix + it.message)
        }
    }
}
