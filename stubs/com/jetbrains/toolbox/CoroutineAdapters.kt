// Adapter: kotlinx.coroutines' CancellableContinuation members under their shaded names, as the project's files call them.
package com.jetbrains.toolbox

import kotlinx.coroutines.CancellableContinuation

fun CancellableContinuation<*>.g() = isCancelled
fun <T> CancellableContinuation<T>.a(result: Result<T>) = resumeWith(result)
