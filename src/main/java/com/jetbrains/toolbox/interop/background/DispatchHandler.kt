package com.jetbrains.toolbox.interop.background

import b.a.Cw
import b.a.a.DV

import com.a.a.c.j.fR

import kotlin.jvm.internal.Lambda

internal class DispatchHandler(val client: DV<NativeMessage>): Lambda<Unit>(1), (Pair<String, fR>) -> Unit {
    override fun invoke(pair: Pair<String, fR>) {
        handle(pair)
    }

    fun handle(message: Pair<String, fR>) {
        Cw.a(null, SendApiResponseCoroutine(this, message, null), 1, null)
    }
}
