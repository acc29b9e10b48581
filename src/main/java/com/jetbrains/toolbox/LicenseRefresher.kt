package com.jetbrains.toolbox

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

// Other callers name this object ProgressTaskLauncher.
typealias ProgressTaskLauncher = LicenseRefresher
typealias RefreshLambda = LicenseRefresher

// ToolboxContext names this object BackgroundExecutor.
typealias BackgroundExecutor = LicenseRefresher

object LicenseRefresher {
  fun launch(action: () -> Unit) {
    GlobalScope.launch(Dispatchers.Default) {
      action()
    }
  }
}
