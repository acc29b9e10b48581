package com.jetbrains.toolbox

// Base of the entries of the tools model. Its companion is the document mapper (JsonNodeMapper) the entries write with.
abstract class BaseEntry {
    companion object {
        internal val registry = JsonNodeMapper()
    }
}
