/*
 * Keeps at most capacity items; once full, each add drops the oldest item first.
 */
package com.jetbrains.toolbox

class BoundedList<T>(private val capacity: Int = 50) {
    val items = mutableListOf<T>()

    fun addBounded(item: T) {
        if (items.size < capacity) {
            items.add(item)
            return
        }
        items.removeAt(0)
        items.add(item)
    }
}
