/*
 * Confirms a rename: text that is not blank is saved as the captured session's new title through
 * the repository, and the rename target is cleared in every case.
 */
package com.garletro.clone.ui.sessions

import androidx.compose.runtime.MutableState
import com.garletro.clone.data.local.SessionEntity
import com.garletro.clone.data.repository.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class RenameConfirmAction(
    private val scope: CoroutineScope,
    private val text: MutableState<String>,
    private val repository: Repository,
    private val session: SessionEntity,
    private val renameTarget: MutableState<SessionEntity?>
) : () -> Unit {
    override fun invoke() {
        if (text.value.isNotBlank()) {
            scope.launch {
                // text.value is read inside the coroutine, so the saved title is the text as it
                // stands when the coroutine runs.
                repository.renameSession(session.id, text.value)
            }
        }
        renameTarget.value = null
    }
}
