package com.jetbrains.toolbox.interop.background

/** One finished FlatBuffers [protocol.Message], as it crosses to or from the native launcher. */
class NativeMessage(val data: ByteArray)
