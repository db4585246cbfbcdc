/*
 * Saves memory facts typed as multi-line text, writes them through the repository, refreshes the
 * displayed list and closes the dialog.
 */
package com.garletro.clone.ui.settings

import com.garletro.clone.data.repository.Repository
import androidx.compose.runtime.MutableState

internal class SaveMemoryFacts(
    private val repository: Repository,
    private val text: MutableState<String>,
    private val memoryFacts: MutableState<List<String>>,
    private val showMemoryDialog: MutableState<Boolean>,
) {
    /**
     * Example: "  a \n\n b " becomes ["a", "b"]. The list is then re-read from repository.context,
     * so state shows what was stored rather than the local lines.
     */
    operator fun invoke() {
        val lines = text.value
            .lines()
            .map { it.trim() }
            .filter { it.isNotEmpty() }
        repository.context.setMemoryFacts(lines)
        memoryFacts.value = repository.context.memoryFacts()
        showMemoryDialog.value = false
    }
}
