package com.jetbrains.toolbox

/**
 * Wraps data associated with content type.
 *
 */
class ByteContent(private val data: ByteArray, private val mimeType: String) {

    fun getData(): ByteArray {
        return data
    }

    fun getMimeType(): String {
        return mimeType
    }
}
