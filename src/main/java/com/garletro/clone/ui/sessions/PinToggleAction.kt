package com.garletro.clone.ui.sessions

import androidx.compose.runtime.MutableState
import com.garletro.clone.data.local.SessionEntity
import com.garletro.clone.data.repository.Repository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PinToggleAction(
    private val scope: CoroutineScope,
    private val repository: Repository,
    private val menuSession: MutableState<SessionEntity?>,
    private val session: SessionEntity,
) : () -> Unit {
    override fun invoke() {
        // Flips the pinned flag held in [session]; the menu closes at once without waiting for the
        // write to finish.
        scope.launch { repository.setPinned(session.id, !session.pinned) }
        menuSession.value = null
    }
}
