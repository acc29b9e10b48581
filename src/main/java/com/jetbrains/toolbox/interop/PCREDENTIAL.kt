package com.jetbrains.toolbox.interop

import com.sun.jna.Pointer
import com.sun.jna.Structure

// The out parameter of CredRead: receives the address of the CREDENTIAL it allocated (free it with CredFree).
class PCREDENTIAL : Structure() {
    @JvmField var credential: Pointer? = null

    override fun getFieldOrder(): List<String> = listOf("credential")
}
