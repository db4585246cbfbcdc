package com.garletro.clone.ui.settings

import android.content.Context
import android.net.Uri
import android.widget.Toast
import com.garletro.clone.data.importer.ChatZipManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun exportChats(manager: ChatZipManager, uri: Uri, context: Context) {
    val result = manager.exportAll(uri)
    // Success shows the exported count. Failure shows e.message, which prints as "null" when the
    // exception has no message.
    val msg = result.fold(
        { count -> "已导出 $count 个对话" },
        { e -> "导出失败：${e.message}" }
    )
    // A Toast needs a Looper thread, whatever dispatcher the caller's scope resumes on.
    withContext(Dispatchers.Main) { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
}
