// Adapter: stands for pecoff4j's GroupIconDirectory reader under its shaded name.
package org.a.a.b

import com.kichik.pecoff4j.resources.GroupIconDirectory

object Oh {
    fun a(data: ByteArray): GroupIconDirectory = GroupIconDirectory.read(data)
}
