/*
 * Invocation only sets the shared boolean holder to true; the outer installer, ref, list and
 * handler are kept but not read.
 */
package com.jetbrains.toolbox

import kotlin.jvm.internal.Ref

internal class FlagMarkerAlt(
    private val outer: ArchiveInstaller,
    private val ref: Ref.ObjectRef<*>,
    private val list: List<*>,
    private val handler: ProductInfo2,
    private val flag: Ref.BooleanRef
) : () -> Unit {

    override fun invoke() {
        setFlag()
    }

    fun setFlag() {
        flag.element = true
    }
}
