/*
 * Declares a contract that exposes a list of algorithm specs together with a size.
 */
package com.jetbrains.toolbox

interface ItemSource {
    val items: List<AlgorithmSpec>
    val size: Long
}
