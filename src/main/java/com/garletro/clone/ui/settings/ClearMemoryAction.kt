/*
 * A zero-argument callback that wipes stored long-term memory, empties the shown fact list, posts
 * a notice and closes the memory dialog.
 */
package com.garletro.clone.ui.settings

import androidx.compose.runtime.MutableState
import com.garletro.clone.data.repository.Repository

internal class ClearMemoryAction(
    private val repository: Repository,
    private val memoryFacts: MutableState<List<String>>,
    private val memoryNotice: MutableState<String?>,
    private val showMemoryDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        repository.context.clearMemory()
        // The list is emptied here rather than read back from storage.
        memoryFacts.value = emptyList()
        memoryNotice.value = "已清空长期记忆"
        showMemoryDialog.value = false
    }
}
