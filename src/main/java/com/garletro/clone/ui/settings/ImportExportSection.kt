/*
 * Lays out the import and export rows, plus status feedback, for the settings column. The two
 * launchers and both MutableState holders are owned by the caller. Tapping a row only starts the
 * launcher, and this composable never writes importing or importResult. It only reads them, so it
 * redraws the spinner and message whenever the caller changes those states.
 */
package com.garletro.clone.ui.settings

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material.icons.filled.FileUpload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garletro.clone.R
import com.garletro.clone.ui.theme.AppColors

/**
 * "导入 / 导出" 区段 — 上传/下载 zip + 进度指示 + 结果消息。
 */
@Composable
internal fun ColumnScope.ImportExportSection(
    importLauncher: ManagedActivityResultLauncher<String, Uri?>,
    exportLauncher: ManagedActivityResultLauncher<String, Uri?>,
    importing: MutableState<Boolean>,
    importResult: MutableState<String?>
) {
    // The import launcher is started with the MIME string application/zip as its input.
    SettingItem(
        icon = Icons.Filled.FileDownload,
        title = stringResource(R.string.import_chat),
        subtitle = stringResource(R.string.import_chat_desc),
        onClick = { importLauncher.launch("application/zip") }
    )

    // The export launcher gets a suggested file name built from the current epoch milliseconds
    // plus .zip, so two exports made at different moments get different default names.
    SettingItem(
        icon = Icons.Filled.FileUpload,
        title = stringResource(R.string.export_chat),
        subtitle = "导出所有本地对话为 zip",
        onClick = { exportLauncher.launch("deepseek_chats_${System.currentTimeMillis()}.zip") }
    )

    // The spinner row appears only while importing is true. It disappears on the next
    // recomposition after the caller sets it back to false.
    if (importing.value) {
        Row(modifier = Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(16.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text("正在导入…", color = AppColors.textSecondary)
        }
    }

    // A null importResult shows nothing. A message starting with "成功" is shown in the success
    // colour, and any other text, including an empty string, in the error colour. So the wording
    // of the result string alone decides the colour.
    importResult.value?.let { msg ->
        Text(
            text = msg,
            color = if (msg.startsWith("成功")) AppColors.success else AppColors.error,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
        )
    }
}
