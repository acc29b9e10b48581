// Adapter: stands for pecoff4j's ResourceHelper under its shaded name.
package org.a.a.c

import com.kichik.pecoff4j.ResourceDirectory
import com.kichik.pecoff4j.ResourceEntry
import com.kichik.pecoff4j.util.ResourceHelper

object Ot {
    fun a(directory: ResourceDirectory, type: Int): Array<ResourceEntry> = ResourceHelper.findResources(directory, type)
    fun a(directory: ResourceDirectory, type: Int, name: Int): Array<ResourceEntry> = ResourceHelper.findResources(directory, type, name)
}
