package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ObjectNode

abstract class StoreBase {

  companion object FieldReader {

    fun getString(args: ObjectNode, key: String): String? {
      val n: JsonNode = args.get(key) ?: return null
      if (n.isNull || !n.isTextual) return null
      return n.getString()
    }

    fun getBoolean(args: ObjectNode, key: String): Boolean? {
      val n = args.get(key)
      if (n == null || n.isNull || !n.isBoolean) return null
      return n.getBoolean()
    }

    fun hasKey(args: ObjectNode, key: String): Boolean = args.hasNonNull(key)

  }

  abstract fun loadEntry(entry: ChannelDirectory): ObjectNode?
  abstract fun saveEntry(entry: ChannelDirectory, args: ObjectNode)

  fun loadEntryFor(info: AppInfo): ObjectNode? =
    loadEntry(info.localInfo)

  fun saveEntryFor(info: AppInfo, args: ObjectNode) {
    saveEntry(info.localInfo, args)
  }

  inline fun withEntry(entry: ChannelDirectory, crossinline callback: (ObjectNode) -> Unit) {
    loadEntry(entry)?.let {
      callback(it)
      saveEntry(entry, it)
    }
  }

}
