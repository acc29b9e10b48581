package com.jetbrains.toolbox

class ProjectsDetectedHandler(private val manager: LicenseManager) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        notifyProjectsDetected(unit)
    }

    fun notifyProjectsDetected(unit: Unit) {
        manager.dispatchState(CheckReason.PROJECTS_DETECTED)
    }
}
