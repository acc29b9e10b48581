package com.jetbrains.toolbox

class SubmitAction(
    private val processor: ItemBatchProcessor,
    private val item: AppInfo
) : () -> Unit {
    override fun invoke() {
        submit()
    }

    fun submit() {
        ItemBatchProcessor.getOnItem(processor)(item)
    }
}
