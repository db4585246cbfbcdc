/*
 * Builds the chat screen in Jetpack Compose. ChatScreen collects the view model's flows, keeps
 * UI-only state such as the draft text and the two toggles, and passes both down to the message
 * list and the input bar. MessageBubble draws a stored message and LiveResponse draws a reply that
 * is still streaming; both reuse Avatar, ThinkingBlock, CitationsCard and MarkdownText. User
 * actions travel back up as callbacks, which ChatScreen turns into view model calls such as send,
 * stop, setModel and renameTitle. The two scroll effects read the shared listState, and the first
 * one waits until the collected messages belong to the requested sessionId.
 */
package com.garletro.clone.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Snackbar
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garletro.clone.ui.theme.AppColors
import kotlin.math.max
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Reply
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import com.garletro.clone.data.local.MessageEntity
import com.garletro.clone.data.model.UrlCitation
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.material.icons.filled.ExpandLess
import androidx.compose.material.icons.filled.ExpandMore
import androidx.compose.material3.CircularProgressIndicator
import com.garletro.clone.data.model.ServerToolEvent
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.material.icons.filled.Psychology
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
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.ui.res.stringResource
import com.garletro.clone.R
import com.garletro.clone.data.model.ContentPart

// Chat screen: collects the view model's state, sets up the remembered UI state and the
// launched effects, and lays out the scaffold with its top bar, chat list, input bar and
// the rename dialog.
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatScreen(
    sessionId: String,
    sessionTitle: String,
    viewModel: ChatViewModel,
    onBack: () -> Unit,
    onAttachFile: () -> Unit,
    onPickImage: () -> Unit,
    onTakePhoto: () -> Unit,
    onVoiceInput: (callback: (String) -> Unit) -> Unit,
) {
    // Read here and passed into ChatListContent, which receives the Context together with the view
    // model.
    val context = LocalContext.current
    // Each collectAsState subscribes while ChatScreen is composed and recomposes it when its flow
    // emits; the by-delegates always read the latest value.
    val messages by viewModel.messages.collectAsState()
    val isGenerating by viewModel.isGenerating.collectAsState()
    val liveThinking by viewModel.liveThinking.collectAsState()
    val liveContent by viewModel.liveContent.collectAsState()
    val toolEvents by viewModel.toolEvents.collectAsState()
    val liveCitations by viewModel.liveCitations.collectAsState()
    val error by viewModel.error.collectAsState()
    val currentModel by viewModel.currentModel.collectAsState()
    val vmTitle by viewModel.sessionTitle.collectAsState()
    val cotVisible by viewModel.cotVisible.collectAsState()
    val pendingParts by viewModel.pendingParts.collectAsState()
    val pendingNames by viewModel.pendingNames.collectAsState()

    // UI-only state is held with remember, not rememberSaveable, so it starts over if the
    // composition is recreated; the draft and toggles are read again at send time.
    var input by remember { mutableStateOf("") }
    // Deep thinking starts on and web search starts off; both current values go to viewModel.send
    // with every message.
    var thinkingOn by remember { mutableStateOf(true) }
    var searchOn by remember { mutableStateOf(false) }
    var showModelSheet by remember { mutableStateOf(false) }
    var showRenameDialog by remember { mutableStateOf(false) }

    val listState = rememberLazyListState()
    // ifBlank also treats whitespace as empty: a view model title of "" or "  " falls back to the
    // sessionTitle argument.
    val effectiveTitle = vmTitle.ifBlank { sessionTitle }

    // Keyed on sessionId, so loadSession runs on first composition and then only when a different
    // session is opened, not on each recomposition.
    LaunchedEffect(sessionId) {
        viewModel.loadSession(sessionId)
    }

    // Scroll to the latest message once per opened session, after the first
    // non-empty messages arrive.
    var didInitialScroll by remember(sessionId) { mutableStateOf(false) }
    // Keyed on messages.size so the check runs again as messages load, and on the session they
    // belong to: the shared view model still holds the previous chat's list at first. The flag is
    // remembered per sessionId, so opening another session allows one more initial scroll.
    LaunchedEffect(sessionId, messages.size, messages.firstOrNull()?.sessionId) {
        // Skips when the scroll already happened, or when the list is empty or still holds another
        // session's rows: firstOrNull() is then null or carries a different sessionId.
        if (didInitialScroll || messages.firstOrNull()?.sessionId != sessionId) return@LaunchedEffect
        // Jumps to the last index, e.g. 12 messages give index 11. runCatching drops any failure,
        // and the flag is set anyway, so a failed scroll is not retried.
        runCatching { listState.scrollToItem(max(0, messages.size - 1)) }
        didInitialScroll = true
    }

    // Live auto-scroll while generating, only when the list is already near the bottom.
    LaunchedEffect(liveContent, liveThinking, isGenerating) {
        // The effect restarts on every streamed chunk because liveContent and liveThinking are
        // keys, but does nothing once generation has stopped.
        if (!isGenerating) return@LaunchedEffect
        val layout = listState.layoutInfo
        // Near bottom means the last visible index is within two of the end: with 10 items, a last
        // visible index of 8 or 9 counts, 7 does not, so a user who scrolled up is left alone.
        val nearBottom = (layout.visibleItemsInfo.lastOrNull()?.index ?: 0) >=
            layout.totalItemsCount - 2
        if (!nearBottom) return@LaunchedEffect
        // Targets index messages.size, one past the last stored message: with 5 messages it
        // scrolls to index 5. runCatching drops any failure.
        runCatching { listState.scrollToItem(max(0, messages.size)) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(modifier = Modifier.clickable { showRenameDialog = true }) {
                        // The whole title column is clickable and opens the rename dialog; the
                        // title comes from effectiveTitle, not directly from the view model.
                        Text(effectiveTitle, maxLines = 1)
                        // Shows the currently selected model under the title, kept in sync through
                        // the currentModel flow.
                        Text(currentModel, maxLines = 1)
                    }
                },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, contentDescription = null)
                    }
                },
                actions = {
                    Box {
                        // Despite its name, showModelSheet drives this DropdownMenu; the overflow
                        // icon opens it.
                        IconButton(onClick = { showModelSheet = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = null)
                        }
                        DropdownMenu(expanded = showModelSheet, onDismissRequest = { showModelSheet = false }) {
                            // One item per entry in availableModels; choosing one calls setModel
                            // and closes the menu in the same click.
                            viewModel.availableModels.forEach { option ->
                                DropdownMenuItem(
                                    text = { Text(option) },
                                    onClick = {
                                        viewModel.setModel(option)
                                        showModelSheet = false
                                    },
                                    trailingIcon = if (option == currentModel) {
                                        { Icon(Icons.Default.Check, contentDescription = null) }
                                    } else {
                                        // Only the entry equal to currentModel gets the check
                                        // mark; every other entry has no trailing icon.
                                        null
                                    },
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.smallTopAppBarColors(containerColor = AppColors.background),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(AppColors.background),
        ) {
            // Error banner directly under the top bar.
            error?.let { message ->
                Snackbar(
                    modifier = Modifier.padding(8.dp),
                    action = {
                        TextButton(onClick = { viewModel.clearError() }) { Text("Dismiss") }
                    },
                ) {
                    // The banner stays while error is non-null. Dismiss only calls clearError, so
                    // it disappears once the error flow emits null, and while shown it pushes the
                    // list down.
                    Text(message)
                }
            }

            // weight(1f) gives the list all the height left between the banner and the input bar,
            // which keeps the input bar pinned at the bottom.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                // ChatListContent returns a function with a LazyListScope receiver; invoke(this)
                // applies it inside this LazyColumn's scope. The arguments are positional, so
                // their order must match its parameters.
                ChatListContent(
                    messages, isGenerating, cotVisible, viewModel, context,
                    thinkingOn, searchOn, liveThinking, liveContent, toolEvents, liveCitations,
                ).invoke(this)
            }

            // Positional lambdas in InputBar's parameter order. Send passes the draft and both
            // toggles, then clears the draft. Voice appends recognised text with one space: "hi"
            // plus "there" gives "hi there", while a blank draft is replaced outright.
            InputBar(input, { value -> input = value }, thinkingOn, { v -> thinkingOn = v }, searchOn, { v -> searchOn = v }, isGenerating, pendingParts, pendingNames, { index -> viewModel.removePendingPart(index) }, { viewModel.send(input, thinkingOn, searchOn); input = "" }, { viewModel.stop() }, onAttachFile, onPickImage, onTakePhoto, { onVoiceInput { text -> input = (if (input.isBlank()) text else "$input $text") } })
        }
    }

    // Composed after the Scaffold, so the dialog is drawn over the whole screen.
    if (showRenameDialog) {
        // Remembered inside the if, so tempTitle leaves composition when the dialog closes and is
        // seeded again from effectiveTitle each time it opens.
        var tempTitle by remember { mutableStateOf(effectiveTitle) }
        // Save passes tempTitle exactly as typed to renameTitle; Cancel and an outside tap only
        // close the dialog and drop the edit.
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.renameTitle(tempTitle)
                    showRenameDialog = false
                }) {
                    Text("Save")
                }
            },
            dismissButton = {
                TextButton(onClick = { showRenameDialog = false }) {
                    Text("Cancel")
                }
            },
            title = { Text("Rename") },
            text = {
                OutlinedTextField(value = tempTitle, onValueChange = { tempTitle = it }, singleLine = true)
            },
        )
    }
}

// Lays out one chat message: the avatar, the thinking block, the text or markdown,
// attachments, citations and the action buttons.
@Composable
internal fun MessageBubble(
    entity: MessageEntity,
    cotVisible: Boolean,
    parseCitations: (String?) -> List<UrlCitation>,
    parseAttachmentNames: (String?) -> List<String>,
    onCopy: () -> Unit,
    onReadAloud: () -> Unit,
    onRegenerate: (() -> Unit)?
) {
    // Only the exact role "user" counts as the user; any other role value is drawn as an assistant
    // message.
    val isUser = entity.role == "user"
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = if (isUser) Arrangement.End else Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        if (!isUser) {
            // The assistant avatar comes before the column, on the left; the user avatar is added
            // after the column further down.
            Avatar(false)
            Spacer(Modifier.width(8.dp))
        }
        // User bubbles are capped at 300dp and hug the end edge; assistant content takes all
        // remaining width through weight(1f).
        Column(
            modifier = if (isUser) Modifier.widthIn(max = 300.dp) else Modifier.weight(1f),
            horizontalAlignment = if (isUser) Alignment.End else Alignment.Start
        ) {
            // Thinking block (开启深度思考时)
            if (!isUser && cotVisible && !entity.thinking.isNullOrEmpty()) {
                // A stored block passes its recorded elapsed time and live = false, so it starts
                // collapsed with the duration in its title.
                ThinkingBlock(
                    entity.thinking,
                    entity.thinkingElapsed,
                    false
                )
                Spacer(Modifier.height(8.dp))
            }

            val bubbleShape = if (isUser) {
                // The argument order is topStart, topEnd, bottomEnd, bottomStart, so only the
                // bottom end corner is tight at 4dp, on the side where the user avatar sits.
                RoundedCornerShape(18.dp, 18.dp, 4.dp, 18.dp)
            } else {
                RoundedCornerShape(6.dp)
            }
            // Assistant replies get a transparent background and zero padding, so their markdown
            // sits flush with the column edge.
            Box(
                modifier = Modifier
                    .clip(bubbleShape)
                    .background(if (isUser) AppColors.bubbleUser else Color.Transparent)
                    .padding(if (isUser) 12.dp else 0.dp)
            ) {
                if (isUser) {
                    Column {
                        // User text is drawn as plain Text, so markdown in a user message is shown
                        // as literal characters.
                        Text(
                            text = entity.content,
                            color = AppColors.onBubbleUser,
                            style = MaterialTheme.typography.bodyLarge
                        )
                        // 文件附件chips
                        val names = parseAttachmentNames(entity.attachmentNamesJson)
                        // Attachment names come from the message's stored JSON; each becomes one
                        // single-line row, and an empty result adds no spacer at all.
                        if (names.isNotEmpty()) {
                            Spacer(Modifier.height(6.dp))
                            names.forEach { n ->
                                Text(
                                    "📎 $n",
                                    color = AppColors.onBubbleUser,
                                    maxLines = 1,
                                    style = MaterialTheme.typography.labelSmall
                                )
                            }
                        }
                    }
                } else {
                    // Empty content becomes a fixed failure text only when isError is set;
                    // otherwise an empty string still reaches MarkdownText.
                    val text = entity.content.ifEmpty {
                        if (entity.isError) "生成失败" else ""
                    }
                    MarkdownText(text)
                }
            }

            // Citations card (searchResults)
            val citations = parseCitations(entity.searchResultsJson)
            // Citations are parsed for every message, but the card is shown only for assistant
            // messages that have at least one.
            if (!isUser && citations.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                CitationsCard(citations)
            }

            // Action row (assistant)
            if (!isUser && entity.content.isNotEmpty()) {
                // The action row needs non-empty content, so an error reply that shows only the
                // fallback text gets no copy, read-aloud or regenerate buttons.
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top
                ) {
                    IconButton(onClick = onCopy, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Filled.ContentCopy, "复制", modifier = Modifier.size(14.dp))
                    }
                    IconButton(onClick = onReadAloud, modifier = Modifier.size(28.dp)) {
                        Icon(Icons.Filled.VolumeUp, "朗读", modifier = Modifier.size(14.dp))
                    }
                    // Regenerate appears only when the caller passes a callback; passing null
                    // hides the button.
                    if (onRegenerate != null) {
                        IconButton(onClick = onRegenerate, modifier = Modifier.size(28.dp)) {
                            Icon(Icons.Filled.Reply, "重试", modifier = Modifier.size(14.dp))
                        }
                    }
                }
            }
        }
        if (isUser) {
            Spacer(Modifier.width(8.dp))
            Avatar(true)
        }
    }
}

// Collapsible card listing the sources cited in a reply; shows at most ten of them.
@Composable
private fun CitationsCard(citations: List<UrlCitation>) {
    // Starts collapsed each time the card enters composition; the state is not keyed to the
    // citation list.
    var expanded by remember { mutableStateOf(false) }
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
            // The header counts the full list while the body shows at most ten: with 14 citations
            // the header reports 14 but only 10 rows appear.
            Text(
                "🔍 引用 ${citations.size} 个来源",
                color = AppColors.primary,
                style = MaterialTheme.typography.labelMedium
            )
            Spacer(Modifier.weight(1f))
            Icon(
                if (expanded) Icons.Filled.ExpandLess else Icons.Filled.ExpandMore,
                "展开",
                modifier = Modifier.size(18.dp),
                tint = AppColors.textSecondary
            )
        }
        AnimatedVisibility(visible = expanded) {
            Column(verticalArrangement = Arrangement.Top) {
                citations.take(10).forEach { c ->
                    Column(modifier = Modifier.padding(vertical = 4.dp)) {
                        // Falls back from title to url and then to an empty string, so a citation
                        // with neither still takes a blank row.
                        Text(
                            c.title ?: c.url ?: "",
                            color = AppColors.primary,
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                }
            }
        }
    }
}

// Live response view: search status, citations, the thinking block and the streamed content.
@Composable
internal fun LiveResponse(
    thinking: String, content: String,
    toolEvents: List<ServerToolEvent>, citations: List<UrlCitation>,
    cotVisible: Boolean
) {
    // Uses the same avatar, spacer and weighted column as an assistant MessageBubble, so the
    // streamed reply lines up with stored ones.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
        Avatar(isUser = false)
        Spacer(Modifier.width(8.dp))
        Column(modifier = Modifier.weight(1f)) {
            // 直播搜索：出一条进行中的搜索条
            val isSearching = toolEvents.any { it.kind in listOf("search", "deep_search", "image_search") }
            // isSearching is true when any tool event has kind search, deep_search or
            // image_search; the status line shows only until the first content arrives.
            if (isSearching && content.isEmpty()) {
                Text("🔍 正在联网搜索…", color = AppColors.primary, style = MaterialTheme.typography.labelMedium)
            }
            // Citations appear as soon as any arrive, above the thinking block and the content.
            if (citations.isNotEmpty()) {
                CitationsCard(citations)
            }
            if (cotVisible && thinking.isNotEmpty()) {
                // live = true with no elapsed time gives the in-progress title, and the block
                // starts expanded.
                ThinkingBlock(thinking, null, true)
            }
            // The spinner appears only when there is no content, no thinking and no search.
            // Thinking text with cotVisible false hides both the block and the spinner.
            if (content.isNotEmpty()) {
                Spacer(Modifier.height(8.dp))
                MarkdownText(markdown = content)
            } else if (thinking.isEmpty() && !isSearching) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    CircularProgressIndicator(Modifier.size(14.dp), color = AppColors.primary, strokeWidth = 2.dp)
                    Spacer(Modifier.width(8.dp))
                    Text("思考中…", color = AppColors.textSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            }
        }
    }
}

// Empty-state hint shown before a chat starts.
@Composable
internal fun EmptyChatHint() {
    // A fixed greeting column pushed 90dp down from the top and centred horizontally; it takes no
    // parameters and reads no state.
    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 90.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            text = "🐋",
            style = MaterialTheme.typography.displayMedium
        )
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
    // A 30dp rounded square whose background depends on the role: surfaceVariant for the user,
    // primary for the model.
    Box(
        Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (isUser) AppColors.surfaceVariant else AppColors.primary),
        contentAlignment = Alignment.Center,
    ) {
        // Each role pairs its own glyph, text colour and weight, with bold only for the user.
        Text(if (isUser) "我" else "🐋", color = if (isUser) AppColors.textSecondary else AppColors.onPrimary, fontWeight = if (isUser) FontWeight.Bold else FontWeight.Normal, style = MaterialTheme.typography.bodyMedium)
    }
}

// The collapsible thinking block: a header that shows a short summary and an expand toggle,
// with the full reasoning revealed below when the user opens it.
@Composable
internal fun ThinkingBlock(
    thinking: String,
    elapsed: Double?,
    live: Boolean
) {
    // The initial value is live, so a streaming block opens expanded and a stored one collapsed;
    // remember has no key, so a later change of live does not reset it.
    var expanded by remember { mutableStateOf(live) }
    val title = when {
        // One decimal place: an elapsed value of 3.456 gives 3.5. String.format uses the default
        // locale, so the decimal separator can be a comma.
        elapsed != null -> "已深度思考（用时 %.1f 秒）".format(elapsed)
        // Without a duration, a live block gets the in-progress title; a stored block without one
        // gets the plain finished title.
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
        // Only the header row is clickable; a tap flips expanded, which swaps the preview for the
        // full text.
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
            Spacer(Modifier.weight(1f))
            Icon(
                imageVector = if (expanded) Icons.Default.ExpandLess else Icons.Default.ExpandMore,
                contentDescription = "展开思维链",
                tint = AppColors.textSecondary,
                modifier = Modifier.size(18.dp)
            )
        }
        // While collapsed, a single-line preview stands in for the full reasoning.
        if (!expanded) {
            // One-line preview: the first line, cut to 48 characters
            val preview = thinking.lineSequence().firstOrNull().orEmpty().take(48)
            // The ellipsis test uses the full text length, not the first line's: a 20-character
            // first line in a 100-character text shows all 20 characters plus the ellipsis. A text
            // that begins with a newline gives an empty preview, so nothing is shown.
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
        // The full reasoning is animated in and out, but the preview above simply appears and
        // disappears.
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
 * The input bar, which lays out the pending attachments, the feature toggles, the text field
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
    // The shadow lifts the bar above the list, and the Surface background keeps list content from
    // showing through it.
    Surface(modifier = Modifier.fillMaxWidth(), color = AppColors.background, shadowElevation = 8.dp) {
        Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // The whole attachment section, including the name rows, is composed only when
            // pendingParts is non-empty, even if pendingNames has entries.
            if (pendingParts.isNotEmpty()) {
                Row(modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // The count comes from pendingParts, while the rows below come from
                    // pendingNames.
                    Text(text = "📎 ${pendingParts.size} 个附件", color = AppColors.primary, style = MaterialTheme.typography.labelSmall)
                }
                // idx is the position in pendingNames and is passed unchanged to onRemovePending,
                // so both lists must stay in the same order.
                pendingNames.forEachIndexed { idx, name ->
                    Row(modifier = Modifier.padding(start = 4.dp, bottom = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                        Text(text = name, modifier = Modifier.weight(1f), color = AppColors.textSecondary, maxLines = 1, style = MaterialTheme.typography.labelSmall)
                        IconButton(onClick = { onRemovePending(idx) }, modifier = Modifier.size(24.dp)) {
                            Icon(Icons.Default.Close, contentDescription = stringResource(R.string.delete), tint = AppColors.textHint, modifier = Modifier.size(14.dp))
                        }
                    }
                }
            }
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Each chip sends the negated value up; the parent owns the state, and the chip
                // only reflects it through selected.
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
            Row(verticalAlignment = Alignment.Bottom, horizontalArrangement = Arrangement.Start) {
                IconButton(onClick = onAttach, modifier = Modifier.size(36.dp)) { Icon(Icons.Default.Add, contentDescription = stringResource(R.string.btn_more), tint = AppColors.textSecondary, modifier = Modifier.size(22.dp)) }
                // Height is kept between 44dp and 120dp with at most four visible lines; longer
                // drafts scroll inside the field.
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
                // While a reply is generating, Stop takes the place of Send, so a new message
                // cannot be sent until generation ends.
                if (isGenerating) {
                    FilledIconButton(onClick = onStop, colors = IconButtonDefaults.filledIconButtonColors(containerColor = AppColors.primary)) { Icon(Icons.Default.Stop, contentDescription = stringResource(R.string.btn_stop), modifier = Modifier.size(20.dp)) }
                } else {
                    // Enabled when the draft has non-blank text or attachments are pending: "   "
                    // with no attachments stays disabled, while an empty draft with one attachment
                    // can be sent.
                    FilledIconButton(onClick = onSend, enabled = input.isNotBlank() || pendingParts.isNotEmpty(), colors = IconButtonDefaults.filledIconButtonColors(containerColor = AppColors.primary)) { Icon(Icons.Default.Send, contentDescription = stringResource(R.string.btn_send), modifier = Modifier.size(20.dp)) }
                }
            }
            // The image, camera and voice buttons only forward to the caller's callbacks; this bar
            // holds no state of its own for them.
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.Start) {
                IconButton(onClick = onImage, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Image, contentDescription = stringResource(R.string.btn_send_image), tint = AppColors.textHint, modifier = Modifier.size(18.dp)) }
                IconButton(onClick = onCamera, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.PhotoCamera, contentDescription = stringResource(R.string.btn_camera), tint = AppColors.textHint, modifier = Modifier.size(18.dp)) }
                IconButton(onClick = onVoice, modifier = Modifier.size(32.dp)) { Icon(Icons.Default.Mic, contentDescription = stringResource(R.string.btn_voice_input), tint = AppColors.textHint, modifier = Modifier.size(18.dp)) }
            }
        }
    }
}

/**
 * A plain function rather than a composable, so it can be called from click handlers; the Context
 * supplies both the system service and the toast.
 */
internal fun copyToClipboard(context: Context, text: String) {
    // The cast assumes CLIPBOARD_SERVICE returns a ClipboardManager, as the platform provides.
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText("赛博大鲸鱼", text))
    // The clip's label is a fixed string; the user sees only this short toast, taken from the
    // copied string resource.
    Toast.makeText(context, R.string.copied, Toast.LENGTH_SHORT).show()
}
