// Adapter: stands for FlatBuffers' builder (com.google.flatbuffers.FlatBufferBuilder) under its shaded name.
package com.b.a

typealias mg = com.google.flatbuffers.FlatBufferBuilder
