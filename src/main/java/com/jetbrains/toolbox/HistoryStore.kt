package com.jetbrains.toolbox

// Install history per channel directory.
interface HistoryStore {
    fun forDirectory(channel: ChannelDirectory): HistoryManager

    fun delete(channel: ChannelDirectory)
}
