/*
 * Adapts a ProductInfo2 to ItemSource, parsing digest entries from its descriptor on every access
 * and passing its size through.
 */
package com.jetbrains.toolbox

/**
 * Item source for a ProductInfo2
 */
internal class ArchiveSource(private val source: ProductInfo2) : ItemSource {
    override val items: List<AlgorithmSpec>
        get() {
            return VerificationUtils.readEntries(source.getDescriptor())
        }

    override val size: Long
        get() {
            return source.getSize()
        }
}
