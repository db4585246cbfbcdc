/*
 * Builds the settings page and keeps its state. Switch values and memory facts are copied once
 * from store and repository.context when the screen enters composition, and the section
 * composables below receive these holders and update them. Import and export start from system
 * file pickers and run through ChatZipManager in the screen's coroutine scope. The memory and
 * logout dialogs are composed while their flags are true.
 */
package com.garletro.clone.ui.settings

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Divider
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.garletro.clone.data.importer.ChatZipManager
import com.garletro.clone.data.local.SecureStore
import com.garletro.clone.data.repository.Repository
import com.garletro.clone.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * Settings: theme mode, default model, memory / compression / CoT switches and the memory facts
 * dialog, chat import and export, the API key page and logout with its confirmation.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun SettingsScreen(
    store: SecureStore,
    importer: ChatZipManager,
    repository: Repository,
    themeMode: String,
    onThemeModeChange: (String) -> Unit,
    onBack: () -> Unit,
    onLogout: () -> Unit
) {
    // The context is handed to export and to the API key section as an argument.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Read once on entry; a change made elsewhere to store shows only when the screen is composed
    // anew.
    val memoryEnabled = remember { mutableStateOf(store.memoryEnabled) }
    val compressionEnabled = remember { mutableStateOf(store.compressionEnabled) }
    val cotVisible = remember { mutableStateOf(store.cotVisible) }
    // Passed to the memory section and to the dialog's save and clear actions, so all of them
    // share one list.
    val memoryFacts = remember { mutableStateOf(repository.context.memoryFacts()) }
    val showMemoryDialog = remember { mutableStateOf(false) }
    val memoryNotice = remember { mutableStateOf<String?>(null) }
    // importing and importResult are shared by the launcher, importChats and the data section.
    val importing = remember { mutableStateOf(false) }
    val importResult = remember { mutableStateOf<String?>(null) }
    val showLogoutDialog = remember { mutableStateOf(false) }

    // A cancelled picker gives null, which starts nothing.
    val importLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            // The flag is set before the coroutine starts, so the section can show progress in the
            // same frame.
            importing.value = true
            scope.launch { importChats(importer, uri, importing, importResult) }
        }
    }
    // The created document is given the zip MIME type; unlike import, export sets no progress flag
    // here.
    val exportLauncher = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/zip")) { uri ->
        if (uri != null) scope.launch { exportChats(importer, uri, context) }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("设置") },
                navigationIcon = { SettingsBackIconContent(onBack)() },
                colors = TopAppBarDefaults.smallTopAppBarColors(containerColor = AppColors.background),
            )
        },
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .background(AppColors.background)
                .verticalScroll(rememberScrollState()),
        ) {
            // Sections follow in a fixed order, separated by dividers, inside one scrolling
            // column.
            SectionTitle("外观")
            ThemeModeContent(themeMode, onThemeModeChange)
            Divider(color = AppColors.divider)
            SettingsModelOptionsContent(store).run { invoke() }
            Divider(color = AppColors.divider)
            SectionTitle("对话与记忆")
            MemorySettingsContent(memoryEnabled, store, compressionEnabled, cotVisible, memoryFacts, repository, showMemoryDialog, memoryNotice)
            Divider(color = AppColors.divider)
            SectionTitle("数据")
            ImportExportSection(importLauncher, exportLauncher, importing, importResult)
            Divider(color = AppColors.divider)
            SectionTitle("API")
            ApiKeySection(context)
            Divider(color = AppColors.divider)
            LogoutSection(showLogoutDialog)
        }
    }

    // The text state is remembered inside this branch, so it is dropped when the dialog closes.
    // Reopening starts again from memoryFacts, and unsaved edits are lost.
    if (showMemoryDialog.value) {
        // The text starts from the facts as loaded when the dialog opened, one per line.
        val text = remember { mutableStateOf(memoryFacts.value.joinToString("\n")) }
        AlertDialog(
            onDismissRequest = DismissMemoryDialogAction(showMemoryDialog),
            title = { Text("长期记忆") },
            text = {
                Column {
                    Text("每行一条，保存时忽略空行", color = AppColors.textSecondary, style = MaterialTheme.typography.bodySmall)
                    OutlinedTextField(
                        value = text.value,
                        onValueChange = SetTextAction(text),
                        modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp).padding(top = 8.dp),
                    )
                }
            },
            confirmButton = { TextButton(onClick = { SaveMemoryFacts(repository, text, memoryFacts, showMemoryDialog)() }) { Text("保存") } },
            dismissButton = {
                Row {
                    // Clear sits beside cancel in the dismiss slot and gets memoryNotice as well
                    // as the facts holder and the dialog flag.
                    TextButton(onClick = ClearMemoryAction(repository, memoryFacts, memoryNotice, showMemoryDialog)) {
                        Text("清空", color = AppColors.error)
                    }
                    TextButton(onClick = DismissMemoryDialogAction(showMemoryDialog)) { Text("取消") }
                }
            },
        )
    }

    // Confirm calls LogoutAction with store and onLogout, while dismissing or cancelling just goes
    // through DismissLogoutDialogAction.
    if (showLogoutDialog.value) {
        AlertDialog(
            onDismissRequest = DismissLogoutDialogAction(showLogoutDialog),
            title = { Text("退出登录") },
            text = { Text("退出后需要重新输入 API Key，本地对话与偏好设置会保留。") },
            confirmButton = { TextButton(onClick = LogoutAction(store, onLogout)) { Text("退出", color = AppColors.error) } },
            dismissButton = { TextButton(onClick = DismissLogoutDialogAction(showLogoutDialog)) { Text("取消") } },
        )
    }
}

/**
 * Labels a group in the primary color; the 16dp top padding spaces it from the divider above.
 */
@Composable
private fun SectionTitle(title: String) {
    Text(
        title,
        modifier = Modifier.padding(start = 16.dp, end = 16.dp, top = 16.dp, bottom = 4.dp),
        color = AppColors.primary,
        style = MaterialTheme.typography.labelLarge
    )
}
