/*
 * Cancels delete confirmation by clearing the shared delete target, without calling the
 * repository.
 */
package com.garletro.clone.ui.sessions

import androidx.compose.runtime.MutableState
import com.garletro.clone.data.local.SessionEntity

class DismissDeleteAction(
    private val deleteTarget: MutableState<SessionEntity?>
) : () -> Unit {
    override fun invoke() {
        deleteTarget.value = null
    }
}
