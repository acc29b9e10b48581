/*
 * Leaves loading and saving of per-directory JSON entries to subclasses and adds typed field
 * readers plus a load-modify-save helper.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

abstract class StoreBase {

  companion object FieldReader {

    fun getString(node: ObjectNode, key: String): String? {
      val value: JsonNode = node.get(key) ?: return null
      // Missing keys, JSON nulls and values of another type all give null rather than being
      // coerced.
      if (value.isNull || !value.isTextual) return null
      return value.getString()
    }

    fun getBoolean(node: ObjectNode, key: String): Boolean? {
      val value = node.get(key)
      if (value == null || value.isNull || !value.isBoolean) return null
      return value.getBoolean()
    }

    fun hasKey(node: ObjectNode, key: String): Boolean = node.hasNonNull(key)

  }

  abstract fun loadEntry(entry: ChannelDirectory): ObjectNode?
  abstract fun saveEntry(entry: ChannelDirectory, args: ObjectNode)

  fun loadEntryFor(info: AppInfo): ObjectNode? =
    loadEntry(info.localInfo)

  fun saveEntryFor(info: AppInfo, args: ObjectNode) {
    saveEntry(info.localInfo, args)
  }

  inline fun withEntry(entry: ChannelDirectory, crossinline callback: (ObjectNode) -> Unit) {
    // If loading gives null, neither callback nor save runs; otherwise the node the callback
    // changed in place is saved.
    loadEntry(entry)?.let {
      callback(it)
      saveEntry(entry, it)
    }
  }

}
