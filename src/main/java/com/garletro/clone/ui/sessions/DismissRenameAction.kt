/*
 * Cancels renaming by clearing the shared rename target and leaving the typed text unchanged.
 */
package com.garletro.clone.ui.sessions

import androidx.compose.runtime.MutableState
import com.garletro.clone.data.local.SessionEntity

class DismissRenameAction(
    private val renameTarget: MutableState<SessionEntity?>
) : () -> Unit {
    override fun invoke() {
        renameTarget.value = null
    }
}
