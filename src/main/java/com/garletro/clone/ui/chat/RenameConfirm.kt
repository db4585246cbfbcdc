/*
 * Applies the edited title through the view model, then clears the show flag; the rename text
 * state itself is left unchanged.
 */
package com.garletro.clone.ui.chat

import androidx.compose.runtime.MutableState

internal class RenameConfirm(
    private val viewModel: ChatViewModel,
    private val text: MutableState<String>,
    private val showRename: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.renameTitle(text.value); showRename.value = false
    }

}
