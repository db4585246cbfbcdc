/*
 * Shows the sessions emitted by repository.observeSessions, filters them in memory by the search
 * text, and drives three dialogs from remembered state. Tapping a row calls onOpenChat, and its
 * menu button sets menuSession. The menu dialog's pin, rename and delete entries are given the
 * session and the state holders they act on. Each dialog is composed while its holder is non-null.
 * Dialog and field handlers are separate objects built here with the scope, repository and holders
 * they need.
 */
package com.garletro.clone.ui.sessions

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExtendedFloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.garletro.clone.R
import com.garletro.clone.data.local.SessionEntity
import com.garletro.clone.data.repository.Repository
import com.garletro.clone.ui.theme.AppColors

/**
 * The chat list: a search field over the titles, the rows (pinned first, newest first, as the
 * repository emits them), a row menu with pin, rename and delete, and the new-chat button.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SessionsScreen(
    repository: Repository,
    onOpenChat: (String, String) -> Unit,
    onNewChat: () -> Unit,
    onSettings: () -> Unit
) {
    // Until the flow first emits, the list is empty, so the empty-state text can show briefly.
    val sessions by repository.observeSessions().collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()
    // These holders survive recomposition but not activity recreation, since they use plain
    // remember.
    val query = remember { mutableStateOf("") }
    val menuSession = remember { mutableStateOf<SessionEntity?>(null) }
    val renameTarget = remember { mutableStateOf<SessionEntity?>(null) }
    val renameText = remember { mutableStateOf("") }
    val deleteTarget = remember { mutableStateOf<SessionEntity?>(null) }

    // A blank query shows every session; otherwise titles are matched ignoring case.
    val q = query.value.trim()
    // Example: q = "plan" keeps a session titled "Weekly Plan"; because the query is trimmed
    // first, " plan " matches the same.
    val filtered = if (q.isEmpty()) sessions else sessions.filter { it.title.contains(q, ignoreCase = true) }

    // The top bar holds the title and the settings action, and the floating button starts a new
    // chat through onNewChat.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.app_name)) },
                actions = { SettingsAction(onSettings).run { invoke() } },
                colors = TopAppBarDefaults.smallTopAppBarColors(containerColor = AppColors.background),
            )
        },
        floatingActionButton = {
            ExtendedFloatingActionButton(onClick = onNewChat, containerColor = AppColors.primary, contentColor = AppColors.onPrimary) {
                // No content description: the text label beside the icon already names the action.
                Icon(Icons.Default.Add, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("新对话")
            }
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(AppColors.background),
        ) {
            // The field writes through QueryChangeHandler into query, and each change recomposes
            // the screen, which refilters the list.
            OutlinedTextField(
                value = query.value,
                onValueChange = QueryChangeHandler(query),
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                placeholder = { Text("搜索对话", color = AppColors.textHint) },
                leadingIcon = { Icon(Icons.Default.Search, contentDescription = null, tint = AppColors.textSecondary) },
                singleLine = true,
                shape = RoundedCornerShape(22.dp),
            )
            // Whether q is empty decides between the no-chats text and the no-matches text; the
            // LazyColumn below is still composed.
            if (filtered.isEmpty()) {
                Text(
                    if (q.isEmpty()) "还没有对话，点击「新对话」开始" else "没有找到相关对话",
                    modifier = Modifier.padding(24.dp),
                    color = AppColors.textSecondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // weight(1f) lets the list take the height left under the search field and any
            // empty-state text.
            LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth(), content = SessionsList(filtered, onOpenChat, menuSession))
        }
    }

    // The menu dialog shows while menuSession is set; the cancel button and outside taps both use
    // ClearMenuSession.
    menuSession.value?.let { s ->
        AlertDialog(
            onDismissRequest = ClearMenuSession(menuSession),
            title = { Text(s.title, maxLines = 1) },
            text = {
                Column {
                    TextButton(onClick = PinToggleAction(scope, repository, menuSession, s)) { PinMenuItemContent(s).run { invoke() } }
                    TextButton(onClick = RenameMenuAction(s, renameTarget, renameText, menuSession)) { Text("重命名") }
                    TextButton(onClick = DeleteMenuAction(s, deleteTarget, menuSession)) {
                        Text(stringResource(R.string.delete), color = AppColors.error)
                    }
                }
            },
            confirmButton = { TextButton(onClick = ClearMenuSession(menuSession)) { Text("取消") } },
        )
    }

    // The rename dialog is composed while renameTarget is set. The field edits renameText, and
    // confirm receives the session, that text and the target holder.
    renameTarget.value?.let { s ->
        AlertDialog(
            onDismissRequest = DismissRenameAction(renameTarget),
            title = { Text("重命名对话") },
            text = { OutlinedTextField(value = renameText.value, onValueChange = RenameTextChangeHandler(renameText), singleLine = true) },
            confirmButton = { TextButton(onClick = RenameConfirmAction(scope, renameText, repository, s, renameTarget)) { Text("确定") } },
            dismissButton = { TextButton(onClick = DismissRenameAction(renameTarget)) { Text("取消") } },
        )
    }

    // The delete dialog names the session's title and is composed while deleteTarget is set;
    // dismiss and cancel share DismissDeleteAction.
    deleteTarget.value?.let { s ->
        AlertDialog(
            onDismissRequest = DismissDeleteAction(deleteTarget),
            title = { Text("删除对话") },
            text = { Text("确定删除「${s.title}」吗？删除后无法恢复。") },
            confirmButton = {
                TextButton(onClick = DeleteConfirmAction(scope, repository, s, deleteTarget)) {
                    Text(stringResource(R.string.delete), color = AppColors.error)
                }
            },
            dismissButton = { TextButton(onClick = DismissDeleteAction(deleteTarget)) { Text("取消") } },
        )
    }
}
