package com.jetbrains.toolbox.interop

import com.sun.jna.NativeLong

// An Objective-C object reference (`id`), as the Foundation calls pass and return it.
class ID : NativeLong {
    constructor() : super()
    constructor(peer: Long) : super(peer)

    override fun toByte(): Byte = toLong().toByte()

    override fun toShort(): Short = toLong().toShort()
}
