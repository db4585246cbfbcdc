package com.garletro.clone.ui.chat

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garletro.clone.R
import com.garletro.clone.data.model.ContentPart
import com.garletro.clone.ui.theme.AppColors

/*
 * Part of the chat screen file. This section holds the input bar composable,
 * which lays out the pending attachments, the feature toggles, the text field
 * and the action buttons, plus a small helper for the clipboard.
 */
@Composable
private fun InputBar(
    input: String,
    onInputChange: (String) -> Unit,
    thinkingEnabled: Boolean,
    onThinkingToggle: (Boolean) -> Unit,
    searchEnabled: Boolean,
    onSearchToggle: (Boolean) -> Unit,
    isGenerating: Boolean,
    pendingParts: List<ContentPart>,
    pendingNames: List<String>,
    onRemovePending: (Int) -> Unit,
    onSend: () -> Unit,
    onStop: () -> Unit,
    onAttach: () -> Unit,
    onImage: () -> Unit,
    onCamera: () -> Unit,
    onVoice: () -> Unit
) {
    Surface(modifier = Modifier.fillMaxWidth(), color = AppColors.background, shadowElevation = 8.dp) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Names are only listed while pendingParts is non-empty. If pendingParts is empty, any
            // leftover pendingNames are hidden.
            if (pendingParts.isNotEmpty()) {
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    Text(text = "📎 ${pendingParts.size} 个附件", color = AppColors.primary, style = MaterialTheme.typography.labelSmall)
                }
                // Each row passes its position in pendingNames to onRemovePending, so pendingNames
                // must stay index-aligned with pendingParts. The header counts pendingParts while
                // the rows come from pendingNames, so two parts with two names give "2" and two
                // removable rows.
                pendingNames.forEachIndexed { idx, name ->
                    Row(modifier = Modifier.padding(start = 4.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        // Long names are cut to one line so the close button stays in the row.
                        Text(text = name, modifier = Modifier.weight(1f), color = AppColors.textSecondary, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                        IconButton(onClick = { onRemovePending(idx) }, modifier = Modifier.size(24.dp)) {
                            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.delete), tint = AppColors.textHint, modifier = Modifier.size(14.dp))
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                FilterChip(
                    selected = thinkingEnabled,
                    onClick = { onThinkingToggle(!thinkingEnabled) },
                    label = { Text(stringResource(R.string.btn_deep_think)) },
                    leadingIcon = { Text("🧠", style = MaterialTheme.typography.labelSmall) },
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = AppColors.primaryLight, selectedLabelColor = AppColors.primary)
                )
                Spacer(modifier = Modifier.width(8.dp))
                FilterChip(
                    selected = searchEnabled,
                    onClick = { onSearchToggle(!searchEnabled) },
                    label = { Text(stringResource(R.string.btn_web_search)) },
                    leadingIcon = { Text("🌐", style = MaterialTheme.typography.labelSmall) },
                    colors = FilterChipDefaults.filterChipColors(selectedContainerColor = AppColors.primaryLight, selectedLabelColor = AppColors.primary)
                )
            }
            Spacer(modifier = Modifier.height(6.dp))
            // Bottom alignment keeps the side buttons level with the field's last line as it
            // grows.
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                IconButton(onClick = onAttach, modifier = Modifier.size(36.dp)) { Icon(Icons.Default.Add, contentDescription = stringResource(R.string.btn_more), tint = AppColors.textSecondary, modifier = Modifier.size(22.dp)) }
                // The field grows with its text from 44dp up to 120dp or four lines, then scrolls.
                // weight(1f) gives it whatever width the add button and the action button leave.
                OutlinedTextField(
                    value = input,
                    onValueChange = onInputChange,
                    modifier = Modifier.weight(1f).heightIn(min = 44.dp, max = 120.dp),
                    placeholder = { Text(stringResource(R.string.hint_type_message), color = AppColors.textHint) },
                    maxLines = 4,
                    shape = RoundedCornerShape(22.dp),
                    colors = TextFieldDefaults.outlinedTextFieldColors(focusedBorderColor = AppColors.primary, unfocusedBorderColor = AppColors.divider)
                )
                Spacer(modifier = Modifier.width(4.dp))
                // While generating, Stop takes the place of Send, so a new message cannot be sent
                // until generation ends.
                if (isGenerating) {
                    FilledIconButton(onClick = onStop, colors = IconButtonDefaults.filledIconButtonColors(containerColor = AppColors.primary)) { Icon(Icons.Default.Stop, contentDescription = stringResource(R.string.btn_stop), modifier = Modifier.size(20.dp)) }
                } else {
                    // Send is enabled when there is non-blank text or at least one attachment, so
                    // an attachment can be sent without text. Whitespace-only input with no
                    // attachments keeps it disabled.
                    FilledIconButton(onClick = onSend, enabled = input.isNotBlank() || pendingParts.isNotEmpty(), colors = IconButtonDefaults.filledIconButtonColors(containerColor = AppColors.primary)) { Icon(Icons.Default.Send, contentDescription = stringResource(R.string.btn_send), modifier = Modifier.size(20.dp)) }
                }
            }
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                IconButton(onClick = onImage, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Image, contentDescription = stringResource(R.string.btn_send_image), tint = AppColors.textHint, modifier = Modifier.size(18.dp)) }
                IconButton(onClick = onCamera, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.PhotoCamera, contentDescription = stringResource(R.string.btn_camera), tint = AppColors.textHint, modifier = Modifier.size(18.dp)) }
                IconButton(onClick = onVoice, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Mic, contentDescription = stringResource(R.string.btn_voice_input), tint = AppColors.textHint, modifier = Modifier.size(18.dp)) }
            }
        }
    }
}

private fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The first argument is only the clip's label. The copied content is text.
    clipboard.setPrimaryClip(ClipData.newPlainText("赛博大鲸鱼", text))
    // The toast follows the copy on every call. Toast needs a thread with a Looper, so call this
    // from the main thread.
    android.widget.Toast.makeText(context, R.string.copied, android.widget.Toast.LENGTH_SHORT).show()
}
