/*
 * Closes the session menu when invoked by setting the shared menu state back to null.
 */
package com.garletro.clone.ui.sessions

import androidx.compose.runtime.MutableState
import com.garletro.clone.data.local.SessionEntity

internal class ClearMenuSession(private val menuSession: MutableState<SessionEntity?>) : () -> Unit {
    override fun invoke() {
        menuSession.value = null
    }
}
