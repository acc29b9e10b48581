package com.jetbrains.toolbox.interop

import com.sun.jna.ptr.PointerByReference

/** A GError** out-parameter of the GLib calls. */
class GErrorByRef : PointerByReference()
