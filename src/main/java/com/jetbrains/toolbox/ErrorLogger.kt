/*
 * Throws ChainedException in three ways: with one cause, with a list of causes attached as
 * suppressed exceptions, or with a message built from the causes by the deprecated throwCombined.
 * Every function returns Nothing, so callers can use a call as an expression, for example after an
 * elvis operator. The top-level functions at the end delegate to the object. The fixed texts come
 * from a strings table built once when the object is initialized.
 */
package com.jetbrains.toolbox

// Other callers name this object ThrowableUtils.
typealias ThrowableUtils = ErrorLogger

object ErrorLogger {
    private val strings: Array<String> = ArrayList<String>().apply {
        unpack("", 2, 47, this)
        unpack("", 10, 19, this)
    }.toTypedArray()

    fun throwWithMessage(reason: String, cause: Throwable? = null): Nothing {
        throw ChainedException(reason, cause)
    }

    /**
     * The causes are attached as suppressed exceptions, not as the cause, so the exception's cause
     * stays null. An empty list throws with the reason alone.
     */
    fun throwAllWithMessage(reason: String, causes: List<Throwable> = listOf()): Nothing {
        val exception = ChainedException(reason)
        causes.forEach {
            exception.addSuppressed(it)
        }
        throw exception
    }

    @Deprecated("Please update the user code to avoid this function call", level = DeprecationLevel.WARNING)
    fun throwCombined(causes: List<Throwable>): Nothing {
        // Since every call here returns Nothing, the branches below run only for a non-empty list.
        if (causes.isEmpty()) throwAllWithMessage(strings[1])
        if (causes.size == 1) {
            val cause = causes.first()
            // A cause without a message is described by a fixed prefix followed by its class name.
            val message = cause.message ?: (strings[4] + cause.javaClass.name)
            throwWithMessage(message, cause)
        }
        // Causes without a message are left out of the joined text but are still attached. For
        // three causes with messages a, null and c, the message joins only a and c.
        val messages = causes.mapNotNull { it.message }
        val message = messages.joinToString(strings[0])
        throwAllWithMessage(message, causes)
    }

    // Splits a packed constant into length-prefixed parts and decodes each of them.
    private fun unpack(packed: String, firstLength: Int, key: Int, into: MutableList<String>) {
        var length = firstLength
        var start = 0
        // An empty input is filled from placeholderStrings(5), skipping entries already in the
        // list.
        if (packed.isEmpty()) { into.addAll(placeholderStrings(5).drop(into.size)); return }
        while (true) {
            into += decode(key, mask(packed.substring(start, start + length)))
            start += length
            if (start >= packed.length) return
            // The character after each part gives the next part's length through its code and is
            // then skipped.
            length = packed[start].code
            start++
        }
    }

    // Flips the single character of a one-character constant before decoding.
    private fun mask(value: String): CharArray {
        val chars = value.toCharArray()
        if (chars.size < 2) {
            chars[0] = (chars[0].code xor 3).toChar()
        }
        return chars
    }

    // Decodes an obfuscated string constant with the given key.
    private fun decode(key: Int, chars: CharArray): String {
        for (i in chars.indices) {
            val salt = when (i % 7) {
                0 -> 107
                1 -> 29
                2 -> 62
                3 -> 59
                4 -> 28
                5 -> 59
                else -> 3
            }
            // Each character is XORed with key xor a salt chosen by its index mod 7.
            chars[i] = (chars[i].code xor (key xor salt)).toChar()
        }
        return String(chars).intern()
    }
}

// Top-level forms of the functions above.
fun throwWithMessage(reason: String, cause: Throwable? = null): Nothing = ErrorLogger.throwWithMessage(reason, cause)

fun throwAllWithMessage(reason: String, causes: List<Throwable> = listOf()): Nothing = ErrorLogger.throwAllWithMessage(reason, causes)

fun throwsAll(causes: List<Throwable>): Nothing = ErrorLogger.throwCombined(causes)
