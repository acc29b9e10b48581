package com.jetbrains.toolbox.interop

import com.sun.jna.Library
import com.sun.jna.Pointer

/** libsecret: passwords in the desktop's Secret Service, keyed by a schema and attribute name/value pairs. */
interface SecretLibrary : Library {
    /** The attributes follow as name, type pairs, ended by null. */
    fun secret_schema_new(name: String, flags: Int, vararg attributes: Any?): Pointer

    /** The attributes follow as name, value pairs, ended by null; null when nothing is stored. */
    fun secret_password_lookup_sync(schema: Pointer, cancellable: Pointer?, error: GErrorByRef, vararg attributes: Any?): String?

    /** The attributes follow as name, value pairs, ended by null. */
    fun secret_password_store_sync(
        schema: Pointer,
        collection: Pointer?,
        label: Pointer,
        password: Pointer,
        cancellable: Pointer?,
        error: GErrorByRef,
        vararg attributes: Any?
    ): Boolean
}
