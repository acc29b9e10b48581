/*
 * An immutable progress state; the summary snapshot nests one snapshot per NORMAL or INDETERMINATE
 * task in children.
 */
package com.jetbrains.toolbox

data class ProgressSnapshot(
        val id: String,
        val title: String,
        val message: String,
        val completed: Long,
        val total: Long,
        val estimatedRemaining: Long,
        val state: DisplayMode,
        val flagged: Boolean,
        val finished: Boolean,
        val parentTitle: String,
        val children: List<ProgressSnapshot>
)
