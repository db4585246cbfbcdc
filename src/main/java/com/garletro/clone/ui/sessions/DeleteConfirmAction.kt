/*
 * Confirms a pending deletion: launches the repository delete for the captured session's id in the
 * given scope, then clears the shared delete-target state.
 */
package com.garletro.clone.ui.sessions

import androidx.compose.runtime.MutableState
import com.garletro.clone.data.local.SessionEntity
import com.garletro.clone.data.repository.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DeleteConfirmAction(
    private val scope: CoroutineScope,
    private val repository: Repository,
    private val session: SessionEntity,
    private val deleteTarget: MutableState<SessionEntity?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            repository.deleteSession(session.id)
        }
        // This runs as soon as launch returns, so the target is cleared before the delete has
        // finished.
        deleteTarget.value = null
    }
}
