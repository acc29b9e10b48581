// Adapter: kotlinx.coroutines' Channel members and FlatBuffers' FlatBufferBuilder members under their shaded names, as the bridge's files call them.
package com.jetbrains.toolbox.interop.background

import com.google.flatbuffers.FlatBufferBuilder
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.channels.SendChannel

suspend fun <E> SendChannel<E>.a(element: E) = send(element)
suspend fun <E> ReceiveChannel<E>.c(): E = receive()

fun FlatBufferBuilder.a(value: String) = createString(value)
fun FlatBufferBuilder.a(value: ByteArray) = createByteVector(value)
fun FlatBufferBuilder.g(root: Int) = finish(root)
fun FlatBufferBuilder.f(): ByteArray = sizedByteArray()
