package com.jetbrains.toolbox

// A change the UI applies to one installed tool (ToolboxContext.applyOption).
typealias ToolOption = (ToolItem) -> Unit
