package com.jetbrains.toolbox

fun reset(observable: ObservableValue<Unit>) = observable.dispatch(Unit)
