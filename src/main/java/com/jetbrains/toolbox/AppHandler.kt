/*
 * Pairs a check of whether a handler fits an item with the action it takes.
 */
package com.jetbrains.toolbox

interface AppHandler {
    fun matches(app: FeedItem2): Boolean
    fun apply(app: FeedItem2)
}
