package com.jetbrains.toolbox

class ProjectsDetectedHandler(private val manager: LicenseManager) : (Unit) -> Unit {
    override fun invoke(unit: Unit) {
        notifyProjectsDetected(unit)
    }

    fun notifyProjectsDetected(unit: Unit) {
        manager.dispatchStateFor(CheckReason.PROJECTS_DETECTED)
    }
}
