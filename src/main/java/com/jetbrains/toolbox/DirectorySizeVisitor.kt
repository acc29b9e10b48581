/*
 * Sums file sizes into a caller-owned Ref.LongRef while walking a tree, for example with
 * Files.walkFileTree. Every callback returns CONTINUE, so the walk never stops early. Only
 * visitFile adds to the total; directory callbacks and failed entries add nothing.
 */
package com.jetbrains.toolbox

import java.io.IOException
import java.nio.file.FileVisitResult
import java.nio.file.FileVisitor
import java.nio.file.Path
import java.nio.file.attribute.BasicFileAttributes
import kotlin.jvm.internal.Ref

class DirectorySizeVisitor internal constructor(internal val totalSize: Ref.LongRef) : FileVisitor<Path> {

    companion object {
        private val parameterMessage: String = decodeString(67, toXorChars(""))

        private fun decodeString(key: Int, chars: CharArray): String {
            for (index in chars.indices) {
                val mask = when (index % 7) {
                    0 -> 125
                    1 -> 56
                    2 -> 84
                    3 -> 104
                    4 -> 113
                    5 -> 113
                    else -> 105
                }
                chars[index] = (chars[index].code xor (key xor mask)).toChar()
            }
            return String(chars).intern()
        }

        /**
         * Only a one-char array is altered. An empty string comes back as an empty array without
         * error.
         */
        private fun toXorChars(value: String): CharArray {
            val chars: CharArray = value.toCharArray()
            if (chars.size == 1) {
                chars[0] = (chars[0].code xor 105).toChar()
            }
            return chars
        }
    }

    override fun preVisitDirectory(dir: Path?, attrs: BasicFileAttributes?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }
    /**
     * The caller reads the sum from totalSize after the walk. The sum has no guard against Long
     * overflow, and nothing protects it if two walks share one Ref.
     */
    override fun visitFile(file: Path?, attrs: BasicFileAttributes): FileVisitResult {
        totalSize.element += attrs.size()
        return FileVisitResult.CONTINUE
    }
    /**
     * An entry that can't be read is skipped, so the total leaves out its size and the walk goes
     * on.
     */
    override fun visitFileFailed(file: Path?, exc: IOException?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }
    override fun postVisitDirectory(dir: Path?, exc: IOException?): FileVisitResult {
        return FileVisitResult.CONTINUE
    }

}
