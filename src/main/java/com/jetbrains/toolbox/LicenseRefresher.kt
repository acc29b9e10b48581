package com.jetbrains.toolbox

import b.a.C9
import b.a.Dh
import b.a.launch

// Other callers name this object ProgressTaskLauncher.
typealias ProgressTaskLauncher = LicenseRefresher
typealias RefreshLambda = LicenseRefresher

// ToolboxContext names this object BackgroundExecutor.
typealias BackgroundExecutor = LicenseRefresher

object LicenseRefresher {
  fun launch(action: () -> Unit) {
    Dh.a.launch(C9.a()) {
      action()
    }
  }
}
