/*
 * An Exception subclass carrying a message and an optional cause, which defaults to none.
 */
package com.jetbrains.toolbox

public class ChainedException(message: String, cause: Throwable? = null) : Exception(message, cause)
