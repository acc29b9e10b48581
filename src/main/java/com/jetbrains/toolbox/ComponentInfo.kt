/*
 * Serializable record pairing a component's name and version with its location string.
 */
package com.jetbrains.toolbox

import kotlinx.serialization.Serializable

@Serializable
data class ComponentInfo(val name: String, val version: String, val location: String)
