/*
 * Imports chats from a URI, then clears the importing flag and turns the success counts or the
 * failure message into the result text.
 */
package com.garletro.clone.ui.settings

import android.net.Uri
import androidx.compose.runtime.MutableState
import com.garletro.clone.data.importer.ChatZipManager

internal suspend fun importChats(
    manager: ChatZipManager,
    uri: Uri,
    importing: MutableState<Boolean>,
    importResult: MutableState<String?>,
) {
    val result = manager.importFromUri(uri)
    // This runs whether the import succeeded or failed.
    importing.value = false
    importResult.value = result.fold(
        { r ->
            val skipInfo = if (r.skipped > 0) "（跳过 ${r.skipped} 条异常消息）" else ""
            "成功导入 ${r.sessions} 个对话，${r.messages} 条消息$skipInfo"
        },
        { e -> "导入失败：${e.message}" }
    )
}
