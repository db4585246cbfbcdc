/*
 * Click callback that reloads the memory facts from the repository context and then sets the
 * dialog flag to show it.
 */
package com.garletro.clone.ui.settings

import androidx.compose.runtime.MutableState

import com.garletro.clone.data.repository.Repository

internal class ShowMemoryFacts(
    private val repository: Repository, private val memoryFacts: MutableState<List<String>>,
    private val showMemoryDialog: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        // Loading before raising the flag means the dialog opens with the current list, not a
        // stale one.
        memoryFacts.value = repository.context.memoryFacts()
        showMemoryDialog.value = true
    }
}
