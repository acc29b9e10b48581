/*
 * Bound function reference that forwards an action to its LicenseRefresher's launch and returns
 * launch's result, reporting its name and signature from referenceStrings for reflection.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Scrambled string table, decoded once on first use.
private val referenceStrings: Array<String> = run {
    val table = Array(3) { "" }
    var count = 0
    val blob = ""
    var size = '\u000b'.code
    var index = -1
    // An empty blob yields placeholderStrings(3) without entering the loop.
    if (blob.isEmpty()) return@run placeholderStrings(3)
    while (true) {
        index++
        table[count++] = unscrambleReferenceString(30, prepareReferenceString(blob.substring(index, index + size)))
        index += size
        if (index >= blob.length) break
        size = blob[index].code
    }
    table
}

/**
 * Only a one-character part is altered here, its char XORed with 0x76; longer parts pass through
 * unchanged.
 */
private fun prepareReferenceString(part: String): CharArray {
    val chars = part.toCharArray()
    if (chars.size < 2) {
        chars[0] = (chars[0].code xor 0x76).toChar()
    }
    return chars
}

/**
 * Each char is XORed with key XOR a mask chosen by position mod 7, so position 9 uses the mask for
 * 2; interning makes equal results share one instance.
 */
private fun unscrambleReferenceString(key: Int, chars: CharArray): String {
    for (index in chars.indices) {
        val mask = when (index % 7) {
            0 -> 74
            1 -> 45
            2 -> 21
            3 -> 37
            4 -> 95
            5 -> 36
            else -> 118
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
    }
    return String(chars).intern()
}

private class RefreshReference(
    refresher: LicenseRefresher
) : FunctionReference(1, refresher), (() -> Unit) -> Any? {
    override fun invoke(action: () -> Unit): Any? {
        return (receiver as LicenseRefresher).launch(action)
    }

    override fun getOwner(): KDeclarationContainer =
        Reflection.getOrCreateKotlinClass(LicenseRefresher::class.java)

    override val name: String
        get() = referenceStrings[0]

    override fun getSignature(): String = referenceStrings[1]
}
