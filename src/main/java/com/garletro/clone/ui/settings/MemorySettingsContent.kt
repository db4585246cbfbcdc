/*
 * Adds the memory-related settings rows to the caller's column: three toggles, a row that opens
 * the memory facts dialog, and an optional notice line. Each toggle reads its current value from a
 * shared MutableState, and its callback object writes a new value back to that state and to the
 * store. The caller owns every state holder, so its dialog and notice logic see the same values
 * this content changes.
 */
package com.garletro.clone.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.garletro.clone.data.local.SecureStore
import com.garletro.clone.data.repository.Repository
import com.garletro.clone.ui.theme.AppColors

@Composable
internal fun ColumnScope.MemorySettingsContent(memoryEnabled: MutableState<Boolean>, store: SecureStore,
    compressionEnabled: MutableState<Boolean>, cotVisible: MutableState<Boolean>,
    memoryFacts: MutableState<List<String>>, repository: Repository,
    showMemoryDialog: MutableState<Boolean>, memoryNotice: MutableState<String?>) {
    // A new callback object is built on each recomposition and captures the same state and store.
    SettingToggle("长期记忆", "跨会话记住你的偏好与事实，自动注入每次对话",
        memoryEnabled.value, MemoryEnabledChange(store, memoryEnabled))
    SettingToggle("上下文压缩",
        "历史过长时把较早轮次压成摘要，保留最近对话原文，控制 token",
        compressionEnabled.value, CompressionChange(store, compressionEnabled))
    SettingToggle("显示思维链 (CoT)", "在回答上方展示完整推理过程与耗时", cotVisible.value,
        CotVisibleChange(store, cotVisible))
    // The count is the size of memoryFacts as last loaded, and is refreshed when this row's
    // callback reloads the list.
    SettingItem(Icons.Default.Psychology, "查看 / 编辑长期记忆",
        "当前已记住 ${memoryFacts.value.size} 条", ShowMemoryFacts(repository, memoryFacts, showMemoryDialog))
    // The line is drawn only when the notice is non-null; an empty string still adds a padded row.
    memoryNotice.value?.let {
        Text(it, modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            color = AppColors.success, style = MaterialTheme.typography.bodySmall)
    }
}
