/*
 * A Throwable subclass, not an Exception, that carries only a message and no cause.
 */
package com.jetbrains.toolbox

public class ToolboxError(message: String) : Throwable(message)
