/*
 * Closes the rename prompt by clearing its show flag without renaming anything.
 */
package com.garletro.clone.ui.chat

import androidx.compose.runtime.MutableState

internal class RenameDismiss(
    private val showRename: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        showRename.value = false
    }

}
