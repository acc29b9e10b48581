package com.jetbrains.toolbox

// Licence state shown with a tool.
enum class LicenseStatus {
    UNKNOWN,
}

// Writes a licence state as the text the tools document carries.
object StatusFormatter {
    fun format(status: LicenseStatus): String = status.name.lowercase()
}

// The same formatter under the name other callers use.
typealias OutputFormat = StatusFormatter
