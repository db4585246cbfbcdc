/*
 * A callback that hides the memory dialog by setting its shared flag to false.
 */
package com.garletro.clone.ui.settings

import androidx.compose.runtime.MutableState

internal class DismissMemoryDialogAction(
    private val showMemoryDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showMemoryDialog.value = false
    }
}
