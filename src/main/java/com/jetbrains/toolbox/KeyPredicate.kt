package com.jetbrains.toolbox

import com.a.a.c.j.fR

import java.util.function.Predicate

internal class KeyPredicate<T> : Predicate<Pair<String, fR>> {
    private val controller: ToolboxController
    private val targetKey: String
    private val value: fR

    constructor(controller: ToolboxController, targetKey: String, value: fR) {
        this.controller = controller
        this.targetKey = targetKey
        this.value = value
    }

    override fun test(y: Pair<String, fR>): Boolean {
        return y.first == this.targetKey
    }
}
