package com.jetbrains.toolbox

// One loaded feed of the feed loader (ProjectDescriptorLoader): its address and what it holds.
class ToolboxEntry(val key: String, val downloadInfo: ParsedFeed)
