package com.jetbrains.toolbox

// Source of the tools model: rebuilds it on request and hands out the current one.
interface ItemRepository {
    fun refresh(event: CheckReason): EntrySnapshot

    fun current(): EntrySnapshot
}
