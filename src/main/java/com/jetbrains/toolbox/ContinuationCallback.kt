package com.jetbrains.toolbox

import java.io.IOException
import kotlinx.coroutines.CancellableContinuation
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

internal class ContinuationCallback (private val continuation: CancellableContinuation<Response>):Callback {

    companion object{
        private val strings: Array<String> = _strings()

        // Decodes the encrypted string table made of length-prefixed segments.
        private fun _strings(): Array<String> {
            val plain = Array<String>(3) { "" }
            var count = 0

            val block = ""
            var segmentLength = 4
            var index = -1

            if (block.isEmpty()) return placeholderStrings(3)
            while (true) {
                index++
                plain[count++] = decode(40, prepare(block.substring(index, index + segmentLength)))
                index += segmentLength

                if (index >= block.length) break
                segmentLength = block[index].code
            }

            return plain
        }

        private fun prepare(s: String): CharArray {
            val chars = s.toCharArray()
            if (chars.size < 2) {
                chars[0] = (chars[0].code xor 0x21).toChar()
            }
            return chars
        }

        private fun decode(key: Int, chars: CharArray): String {
            for (i in chars.indices) {
                val mask = when (i % 7) {
                    0 -> 119
                    1 -> 70
                    2 -> 119
                    3 -> 44
                    4 -> 55
                    5 -> 79
                    else -> 33
                }
                chars[i] = (chars[i].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }
    }

    override fun onFailure(call: Call, e: IOException) {
        if(continuation.isCancelled)
            return
        continuation.resumeWith(Result.failure(e))
    }

    override fun onResponse(call: Call, response: Response) {
        continuation.resumeWith(Result.success(response))
    }
}
