/*
 * Renders the API settings block as two children stacked in the caller's column: a short note on
 * how API calls are billed, then one settings row that opens an external page for managing the API
 * key.
 */
package com.garletro.clone.ui.settings

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garletro.clone.core.ApiConfig
import com.garletro.clone.ui.theme.AppColors

/**
 * "API" 区段 — 说明文字 + 跳转到 DeepSeek 控制台管理 API Key。
 */
@Composable
internal fun ColumnScope.ApiKeySection(context: Context) {
    Text(
        text = "赛博大鲸鱼使用 DeepSeek 官方开放 API（api.garletro.com），" +
            "调用费用从你的 API 账户余额扣除。",
        color = AppColors.textSecondary,
        style = MaterialTheme.typography.bodySmall,
        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
    )
    // Tapping sends an ACTION_VIEW intent for ApiConfig.API_KEY_URL through the passed context.
    // The subtitle is a fixed string and is not derived from that constant.
    SettingItem(
        icon = Icons.Filled.Key,
        title = "管理 API Key",
        subtitle = "前往 platform.garletro.com/api_keys",
        onClick = {
            context.startActivity(
                Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(ApiConfig.API_KEY_URL)
                )
            )
        }
    )
}
