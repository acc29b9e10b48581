package com.jetbrains.toolbox

import com.a.a.c.fN
import com.a.a.c.j.fR

abstract class StoreBase {

  companion object FieldReader {

    fun getString(args: fR, key: String): String? {
      val n: fN = args.a(key) ?: return null
      if (n.n() || !n.l()) return null
      return n.getString()
    }

    fun getBoolean(args: fR, key: String): Boolean? {
      val n = args.a(key)
      if (n == null || n.n() || !n.m()) return null
      return n.getBoolean()
    }

    fun hasKey(args: fR, key: String): Boolean = args.d(key)

  }

  abstract fun loadEntry(entry: ChannelDirectory): fR?
  abstract fun saveEntry(entry: ChannelDirectory, args: fR)

  fun loadEntryFor(info: AppInfo): fR? =
    loadEntry(info.localInfo)

  fun saveEntryFor(info: AppInfo, args: fR) {
    saveEntry(info.localInfo, args)
  }

  inline fun withEntry(entry: ChannelDirectory, crossinline callback: (fR) -> Unit) {
    loadEntry(entry)?.let {
      callback(it)
      saveEntry(entry, it)
    }
  }

}
