/*
 * Forwards a stop request to the view model with no local state change.
 */
package com.garletro.clone.ui.chat

internal class StopAction(
    private val viewModel: ChatViewModel
) : () -> Unit {
    override fun invoke() {
        viewModel.stop()
    }

}
