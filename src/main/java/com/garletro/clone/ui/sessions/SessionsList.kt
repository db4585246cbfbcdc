/*
 * Adds one row per filtered session to a lazy list, each followed by a divider; tapping a row
 * opens that session's chat, and a menu request stores the session in shared menu state.
 */
package com.garletro.clone.ui.sessions

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.Divider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.garletro.clone.data.local.SessionEntity
import com.garletro.clone.ui.theme.AppColors

/** Lazy list of session rows. */
internal class SessionsList(
    private val filtered: List<SessionEntity>,
    private val onOpenChat: (String, String) -> Unit,
    private val menuSession: MutableState<SessionEntity?>,
) : (LazyListScope) -> Unit {
    override fun invoke(scope: LazyListScope) {
        // Keying by session id lets rows keep their state when the filtered list reorders or
        // shrinks; ids must be unique, since the lazy list rejects duplicate keys.
        scope.items(filtered.size, key = { filtered[it].id }) { idx ->
            val session = filtered[idx]
            // The lambda is rebuilt only when the callback or this row's session changes.
            val onClick = remember(onOpenChat, session) { { onOpenChat(session.id, session.title) } }
            val onMenu = remember(menuSession, session) { { menuSession.value = session } }
            SessionRow(
                session,
                onClick,
                onMenu)
            Divider(color = AppColors.divider)
        }
    }
}
