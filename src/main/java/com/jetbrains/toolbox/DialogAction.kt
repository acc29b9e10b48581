package com.jetbrains.toolbox

// What the UI shows for a running task: its id, its title and whether the user may cancel it.
class DialogAction(private val id: String, private val title: String, private val cancelable: Boolean) {
    fun id(): String = id

    fun title(): String = title

    fun isCancelable(): Boolean = cancelable
}
