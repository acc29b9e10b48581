package com.jetbrains.toolbox

import java.util.prefs.Preferences

/**
 * Per-user key/value store kept by the OS preferences backend: a value lives under a section
 * (a node path below the user root; "" is the root itself) and a key.
 */
object PropertyStore {
    private val root: Preferences get() = Preferences.userRoot()

    fun get(section: String, key: String): String? = root.node(section).get(key, null)

    fun set(section: String, key: String, value: String) {
        root.node(section).put(key, value)
    }
}
