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
    val context = LocalContext.current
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

    var input by remember { mutableStateOf("") }
    var thinkingOn by remember { mutableStateOf(true) }
    var searchOn by remember { mutableStateOf(false) }
    var showModelSheet by remember { mutableStateOf(false) }
    var showRenameDialog by remember { mutableStateOf(false) }

    val listState = rememberLazyListState()
    // A blank title from the view model falls back to the title passed in.
    val effectiveTitle = vmTitle.ifBlank { sessionTitle }

    // Reloads whenever sessionId changes, and the previous load's coroutine is cancelled.
    LaunchedEffect(sessionId) {
        viewModel.loadSession(sessionId)
    }

    // Scroll to the latest message once per opened session, after the first
    // non-empty messages arrive.
    var didInitialScroll by remember(sessionId) { androidx.compose.runtime.mutableStateOf(false) }
    // Keyed on messages.size so the check runs again as messages load. The flag is remembered per
    // sessionId, so opening another session allows one more initial scroll.
    LaunchedEffect(sessionId, messages.size) {
        if (didInitialScroll || messages.isEmpty()) return@LaunchedEffect
        // The index is that of the last message, so 5 messages scroll to index 4.
        runCatching { listState.scrollToItem(max(0, messages.size - 1)) }
        // Set only after the first non-empty load, so later growth never jumps the list back down
        // this way.
        didInitialScroll = true
    }

    // Live auto-scroll while generating, only when the list is already near the bottom.
    LaunchedEffect(liveContent, liveThinking, isGenerating) {
        // The effect restarts on every liveContent or liveThinking change, which cancels any
        // scroll still running. Nothing scrolls once generation stops.
        if (!isGenerating) return@LaunchedEffect
        val layout = listState.layoutInfo
        // An empty list counts as near the bottom, since the missing last index becomes 0 and 0 >=
        // -2. With 20 items, a last visible index of 18 or 19 qualifies. Anything higher up the
        // list is left where the user scrolled it.
        val nearBottom = (layout.visibleItemsInfo.lastOrNull()?.index ?: 0) >=
            layout.totalItemsCount - 2
        if (!nearBottom) return@LaunchedEffect
        // Index messages.size is one past the last stored message's index. runCatching keeps a
        // failed scroll from throwing out of the effect.
        runCatching { listState.scrollToItem(max(0, messages.size)) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Column(modifier = Modifier.clickable { showRenameDialog = true }) {
                        Text(effectiveTitle, maxLines = 1)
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
                        IconButton(onClick = { showModelSheet = true }) {
                            Icon(Icons.Default.MoreVert, contentDescription = null)
                        }
                        // showModelSheet controls this dropdown's expansion. Choosing an option or
                        // dismissing the menu closes it.
                        DropdownMenu(expanded = showModelSheet, onDismissRequest = { showModelSheet = false }) {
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
                                        // mark.
                                        null
                                    },
                                )
                            }
                        }
                    }
                },
                colors = TopAppBarDefaults.smallTopAppBarColors(containerColor = AppColors.Background),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(AppColors.Background),
        ) {
            // Error banner directly under the top bar.
            error?.let { message ->
                Snackbar(
                    modifier = Modifier.padding(8.dp),
                    action = {
                        TextButton(onClick = { viewModel.clearError() }) { Text("Dismiss") }
                    },
                ) {
                    Text(message)
                }
            }

            // weight(1f) gives the list all the height left between the error banner and the input
            // bar.
            LazyColumn(
                state = listState,
                modifier = Modifier.weight(1f).fillMaxWidth(),
                contentPadding = PaddingValues(horizontal = 14.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(18.dp),
            ) {
                messageList(
                    messages, isGenerating, cotVisible, viewModel, context,
                    thinkingOn, searchOn, liveThinking, liveContent, toolEvents, liveCitations,
                )
            }

            // Send passes the current input, then clears it. Voice text replaces a blank input and
            // otherwise is appended after a single space.
            InputBar(input, { value -> input = value }, thinkingOn, { v -> thinkingOn = v }, searchOn, { v -> searchOn = v }, isGenerating, pendingParts, pendingNames, { index -> viewModel.removePendingAttachment(index) }, { viewModel.sendMessage(input, thinking = thinkingOn, search = searchOn); input = "" }, { viewModel.stop() }, onAttachFile, onPickImage, onTakePhoto, { onVoiceInput { text -> input = (if (input.isBlank()) text else "$input $text") } })
        }
    }

    if (showRenameDialog) {
        // This remember sits inside the if, so its state leaves composition when the dialog
        // closes. Each opening starts again from the current effectiveTitle.
        var tempTitle by remember { mutableStateOf(effectiveTitle) }
        AlertDialog(
            onDismissRequest = { showRenameDialog = false },
            confirmButton = {
                TextButton(onClick = {
                    viewModel.renameSession(tempTitle)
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
