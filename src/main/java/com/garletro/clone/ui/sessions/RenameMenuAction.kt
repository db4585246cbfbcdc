/*
 * Starts renaming from a session menu: marks this session as the rename target, fills the edit
 * text with its current title, and closes the menu.
 */
package com.garletro.clone.ui.sessions

import androidx.compose.runtime.MutableState
import com.garletro.clone.data.local.SessionEntity

class RenameMenuAction(
    private val session: SessionEntity,
    private val renameTarget: MutableState<SessionEntity?>,
    private val renameText: MutableState<String>,
    private val menuSession: MutableState<SessionEntity?>
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = session
        renameText.value = session.title
        menuSession.value = null
    }
}
