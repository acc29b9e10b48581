package com.jetbrains.toolbox

// Makes the given account the active one in the settings: AuthManager sets it on sign-in (TitleAction,
// DescriptionAction) and puts the previous one back when the sign-in fails (LabelAction).
class TitleAction(private val userId: String) : (Notifier) -> Unit {
    override fun invoke(notifier: Notifier) {
        notifier.setUserId(userId)
    }
}

typealias LabelAction = TitleAction
typealias DescriptionAction = TitleAction
