/*
 * Forwards each change event it receives to the projects controller's updateProjects call.
 */
package com.jetbrains.toolbox

internal class ItemAddingAction(private val controller: ProjectsController) : (ChangeEvent) -> Unit {
  override fun invoke(event: ChangeEvent) {
    controller.updateProjects(event)
  }
}
