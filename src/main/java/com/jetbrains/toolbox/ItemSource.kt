package com.jetbrains.toolbox

interface ItemSource {
    fun getItems(): List<AlgorithmSpec>
    fun getTimestamp(): Long
}
