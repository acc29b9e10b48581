/*
 * Stores project snapshots by id behind one lock, so stores and lookups never interleave, and
 * hands out build lists as copies.
 */
package com.jetbrains.toolbox

import java.util.HashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

open class BuildCache {
    private var lock = ReentrantLock()
    private var entries = HashMap<String, ProjectSnapshot>()

    operator fun contains(key: String): Boolean {
        lock.withLock {
            return entries.containsKey(key)
        }
    }

    open fun put(projectId: String, snapshot: ProjectSnapshot) {
        lock.withLock {
            entries[projectId] = snapshot
        }
    }

    open fun getBuilds(projectId: String): List<ConnectionSettings> {
        lock.withLock {
            val snapshot = entries[projectId] ?: return emptyList()
            // A missing snapshot and a snapshot without projects both give an empty list.
            val projects = snapshot.projects ?: return emptyList()
            // each build gets its own page list
            return projects.map {
                // Callers can then add or sort pages without changing the cached snapshot.
                it.copy(pages = it.pages.toMutableList())
            }
        }
    }

    /**
     * An unknown project reports Long.MIN_VALUE, which is older than any real timestamp.
     */
    fun getTimestampMillis(projectId: String) =
        lock.withLock { entries[projectId]?.lastModified ?: Long.MIN_VALUE }
}
