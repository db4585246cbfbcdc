package com.garletro.clone

import com.garletro.clone.data.local.ChatDao
import com.garletro.clone.data.local.MessageEntity
import com.garletro.clone.data.local.SessionEntity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

/**
 * Checks ChatDao against the app's database: the order in which sessions come back, and how
 * message uids are given out and renumbered.
 */
class ChatDaoTest : AppTest() {
    private val dao get() = app.services.dao

    @Test
    fun listPutsPinnedFirstThenNewestWhileGetSessionsIgnoresPins() = runBlocking {
        dao.upsertSession(SessionEntity("mid", "c", 2, 2))
        dao.upsertSession(SessionEntity("new", "b", 3, 3))
        // This session has the smallest numeric fields, so only its pin can put it first.
        dao.upsertSession(SessionEntity("old-pinned", "a", 1, 1, pinned = true))
        assertEquals(listOf("old-pinned", "new", "mid"), dao.observeSessions().first().map { it.id })
        // A new launch reads the stored list back in the same order.
        assertEquals(listOf("old-pinned", "new", "mid"), ChatDao(app).observeSessions().first().map { it.id })
        // With 2 as the argument only two rows come back, ranked by time alone, so the pinned
        // oldest session is left out.
        assertEquals(listOf("new", "mid"), dao.getSessions(2).map { it.id })
    }

    @Test
    fun messageIdsAreAssignedAndRenumberedOnReplace() = runBlocking {
        // No uid is given, so the first generated uid is 1.
        assertEquals(1L, dao.insertMessage(MessageEntity(sessionId = "s", messageId = 2, role = "user", content = "b")))
        // An explicit uid of 9 is kept, and the next generated uid continues from it as 10.
        assertEquals(9L, dao.insertMessage(MessageEntity(uid = 9, sessionId = "s", messageId = 1, role = "user", content = "a")))
        assertEquals(10L, dao.insertMessage(MessageEntity(sessionId = "s", messageId = 1, role = "assistant", content = "a2")))
        // Ordered by messageId, then uid.
        assertEquals(listOf("a", "a2", "b"), dao.observeMessages("s").first().map { it.content })

        // replaceMessages stores the row under session t and gives it uid 11 instead of the given
        // 1, which "b" already holds.
        dao.replaceMessages("t", listOf(MessageEntity(uid = 1, sessionId = "x", role = "user", content = "moved")))
        assertEquals(listOf(11L to "t"), dao.getMessages("t").map { it.uid to it.sessionId })
    }
}
