package com.garletro.clone.ui.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garletro.clone.ui.theme.AppColors
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material.icons.filled.Psychology
import androidx.compose.material3.Icon
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material.icons.filled.Send
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.ui.res.stringResource
import com.garletro.clone.R
import com.garletro.clone.data.model.ContentPart

// Empty-state hint shown before a chat starts.
@Composable
internal fun EmptyChatHint() {
    // Top arrangement with a fixed 90dp top padding keeps the hint at the same height whatever
    // space the chat area has, instead of centering it vertically.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 90.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "🐋",
            style = MaterialTheme.typography.displayMedium
        )
        // The 12dp gap after the emoji is twice the 6dp gap between the two text lines, so the two
        // lines read as one group.
        Spacer(Modifier.height(12.dp))
        Text(
            text = "我是赛博大鲸鱼，很高兴见到你",
            style = MaterialTheme.typography.titleMedium,
            color = AppColors.textPrimary
        )
        Spacer(Modifier.height(6.dp))
        Text(
            text = "可以问我任何问题，或开启深度思考 / 联网搜索",
            style = MaterialTheme.typography.bodySmall,
            color = AppColors.textSecondary
        )
    }
}

// Draws a small rounded badge with a glyph for the user or the model.
@Composable
internal fun Avatar(isUser: Boolean) {
    // clip comes before background so the fill is cut to the 10dp rounded shape; in the other
    // order the background would paint a square.
    Box(
        Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (isUser) AppColors.surfaceVariant else AppColors.primary),
        contentAlignment = Alignment.Center,
    ) {
        // Each text colour is paired with its badge fill: onPrimary on primary, textSecondary on
        // surfaceVariant.
        Text(if (isUser) "我" else "🐋", color = if (isUser) AppColors.textSecondary else AppColors.onPrimary, fontWeight = if (isUser) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
    }
}

// This part of the chat screen file holds the collapsible thinking block: a header
// that shows a short summary and an expand toggle, with the full reasoning revealed
// below when the user opens it.
@Composable
internal fun ThinkingBlock(
    thinking: String,
    elapsed: Double?,
    live: Boolean
) {
    // The initial state is read only on first composition, so a block that starts live stays open
    // after thinking ends until the user taps it.
    var expanded by remember { mutableStateOf(live) }
    val title = when {
        // A known duration wins over the live flag; 12.34 seconds shows as 12.3, with the decimal
        // mark taken from the default locale.
        elapsed != null -> "已深度思考（用时 %.1f 秒）".format(elapsed)
        live -> "正在深度思考…"
        else -> "已深度思考"
    }
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(AppColors.surface)
            .padding(10.dp)
    ) {
        Row(
            modifier = Modifier.clickable { expanded = !expanded },
            verticalAlignment = Alignment.CenterVertically
        ) {
            Icon(
                imageVector = Icons.Default.Psychology,
                contentDescription = null,
                tint = AppColors.primary,
                modifier = Modifier.size(16.dp)
            )
            Spacer(Modifier.width(6.dp))
            Text(
                text = title,
                style = MaterialTheme.typography.labelMedium,
                color = AppColors.primary
            )
            // The weighted spacer pushes the toggle icon to the row's far end.
            Spacer(Modifier.weight(1f))
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = "展开思维链",
                tint = AppColors.textSecondary,
                modifier = Modifier.size(18.dp)
            )
        }
        if (!expanded) {
            // One-line preview: the first line, cut to 48 characters
            val preview = thinking.lineSequence().firstOrNull().orEmpty().take(48)
            // A blank first line hides the preview even when later lines have text.
            if (preview.isNotEmpty()) {
                Text(
                    text = if (thinking.length > 48) "$preview…" else preview,
                    style = MaterialTheme.typography.bodySmall,
                    color = AppColors.textSecondary,
                    maxLines = 1,
                    modifier = Modifier.padding(top = 6.dp)
                )
            }
        }
        // Only the full text animates; the preview above appears and disappears without
        // transition.
        AnimatedVisibility(visible = expanded) {
            Text(
                text = thinking,
                style = MaterialTheme.typography.bodySmall,
                color = AppColors.textSecondary,
                modifier = Modifier.padding(top = 8.dp)
            )
        }
    }
}

/*
 * Part of the chat screen file. This section holds the input bar composable,
 * which lays out the pending attachments, the feature toggles, the text field
 * and the action buttons, plus a small helper for the clipboard.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun InputBar(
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

internal fun copyToClipboard(context: Context, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    // The first argument is only the clip's label. The copied content is text.
    clipboard.setPrimaryClip(ClipData.newPlainText("赛博大鲸鱼", text))
    // The toast follows the copy on every call. Toast needs a thread with a Looper, so call this
    // from the main thread.
    Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
}
