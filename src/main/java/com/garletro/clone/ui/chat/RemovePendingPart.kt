/*
 * Forwards a pending part's index to the view model for removal.
 */
package com.garletro.clone.ui.chat

internal class RemovePendingPart(
    private val viewModel: ChatViewModel
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        viewModel.removePendingPart(index)
    }

}
