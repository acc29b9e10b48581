/*
 * Named unit that loads and saves its JSON through an AppInfo.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

interface Persistable {
    fun load(holder: AppInfo): ObjectNode?
    fun save(data: ObjectNode, holder: AppInfo)

    val name: String
}
