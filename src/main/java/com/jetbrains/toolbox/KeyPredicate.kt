/*
 * Matches key/node pairs by comparing each pair's key against a fixed target key given at
 * construction.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode
import java.util.function.Predicate

internal class KeyPredicate : Predicate<Pair<String, ObjectNode>> {
    private val controller: AppController
    private val targetKey: String
    private val value: ObjectNode

    constructor(controller: AppController, targetKey: String, value: ObjectNode) {
        this.controller = controller
        this.targetKey = targetKey
        this.value = value
    }

    /**
     * Keys are compared with exact string equality, and the pair's node is never inspected.
     */
    override fun test(entry: Pair<String, ObjectNode>): Boolean {
        return entry.first == this.targetKey
    }
}
