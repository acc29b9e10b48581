package com.jetbrains.toolbox.interop.background

import b.a.Cw
import b.a.a.DV
import com.fasterxml.jackson.databind.node.ObjectNode
import kotlin.jvm.internal.Lambda

internal class DispatchHandler(val client: DV<NativeMessage>): Lambda<Unit>(1), (Pair<String, ObjectNode>) -> Unit {
    override fun invoke(pair: Pair<String, ObjectNode>) {
        handle(pair)
    }

    fun handle(message: Pair<String, ObjectNode>) {
        Cw.a(null, SendApiResponseCoroutine(this, message, null), 1, null)
    }
}
