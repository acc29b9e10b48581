package com.jetbrains.toolbox

import b.a.C9
import b.a.Dh
import b.a.launch

object LicenseRefresher {
  fun launch(action: () -> Unit) {
    Dh.a.launch(C9.a()) {
      action()
    }
  }
}
