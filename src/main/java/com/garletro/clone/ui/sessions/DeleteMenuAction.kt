/*
 * Opens delete confirmation from a session menu by setting the shared delete target to this
 * session and closing the menu.
 */
package com.garletro.clone.ui.sessions

import androidx.compose.runtime.MutableState
import com.garletro.clone.data.local.SessionEntity

class DeleteMenuAction(
    private val session: SessionEntity,
    private val deleteTarget: MutableState<SessionEntity?>,
    private val menuSession: MutableState<SessionEntity?>
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = session
        menuSession.value = null
    }
}
