package com.jetbrains.toolbox

// Sets the first line (the heap size option) of a tool's options file to the given value.
internal class ValueBindAction(private val value: String) : (PropertiesFile) -> Unit {
    override fun invoke(properties: PropertiesFile) {
        properties.setLine(value)
    }
}
