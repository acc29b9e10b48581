package com.jetbrains.toolbox.interop.background

import b.a.Cw
import b.a.a.DV

import kotlin.jvm.internal.Lambda

internal class ResponseHandler(val client: DV<NativeMessage>): Lambda<Unit>(1), (NativeMessage) -> Unit {
    override fun invoke(message: NativeMessage) {
        handle(message)
    }

    fun handle(message: NativeMessage) {
        Cw.a(null, SendMessageCoroutine(this, message, null), 1, null)
    }
}
