/*
 * Carries the source status of an update request, plus an optional name and patch policy that
 * default to empty and NO_PATCHES.
 */
package com.jetbrains.toolbox

/**
 * Request for update.
 *
 */
class UpdateRequest(
    private val source: ResultStatus,
    private val name: String = "",
    private val policy: PatchResult = PatchResult.NO_PATCHES,
    isShowNow: Boolean = true
) {

    fun getSource(): ResultStatus {
        return source
    }

    fun getName(): String {
        return name
    }

    fun getPolicy(): PatchResult {
        return policy
    }
}
