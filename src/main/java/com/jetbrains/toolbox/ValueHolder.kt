/*
 * Wraps a single Jackson ObjectNode as the target value.
 */
package com.jetbrains.toolbox

import com.fasterxml.jackson.databind.node.ObjectNode

class ValueHolder(
    /**
     * Target value object
     */
    val target: ObjectNode
)
