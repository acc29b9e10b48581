package com.jetbrains.toolbox

// Install history per channel directory.
interface HistoryStore {
    fun forDirectory(reader: ChannelDirectory): HistoryManager

    fun delete2(reader: ChannelDirectory)
}
