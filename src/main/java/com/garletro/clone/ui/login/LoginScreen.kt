/*
 * Renders the API key entry and runs the sign-in check. Three remembered values drive it: the
 * typed key, an error text shown under the field, and a checking flag that disables the button and
 * swaps its label for a spinner. A successful check calls onLoggedIn; a failed one clears
 * store.token and shows the failure message. Typing clears any shown error.
 */
package com.garletro.clone.ui.login

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.garletro.clone.R
import com.garletro.clone.data.local.SecureStore
import com.garletro.clone.data.repository.Repository
import com.garletro.clone.ui.theme.AppColors
import kotlinx.coroutines.launch

/**
 * Sign-in with an API key. A blank key is refused here and sends nothing; any other key is stored
 * and checked against the model list. Only a key that passes stays stored.
 */
@Composable
fun LoginScreen(store: SecureStore, repository: Repository, onLoggedIn: () -> Unit) {
    // Plain remember keeps the typed key across recompositions but not across activity recreation.
    var key by remember { mutableStateOf("") }
    var error by remember { mutableStateOf<String?>(null) }
    var checking by remember { mutableStateOf(false) }
    // The scope is cancelled when the screen leaves composition, which also cancels a check still
    // running.
    val scope = rememberCoroutineScope()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(AppColors.background)
            .padding(horizontal = 28.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(text = "🐋", style = MaterialTheme.typography.displayMedium)
        Spacer(Modifier.height(12.dp))
        Text(stringResource(R.string.app_name), style = MaterialTheme.typography.titleLarge, color = AppColors.textPrimary)
        Spacer(Modifier.height(6.dp))
        Text("输入你的 API Key 开始对话", style = MaterialTheme.typography.bodySmall, color = AppColors.textSecondary)
        Spacer(Modifier.height(24.dp))
        OutlinedTextField(
            value = key,
            onValueChange = { key = it; error = null },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("API Key") },
            placeholder = { Text("sk-…", color = AppColors.textHint) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            shape = RoundedCornerShape(12.dp)
        )
        // Shown only while error is non-null; the field's onValueChange and a new submit both
        // reset it.
        error?.let {
            Text(
                it,
                color = AppColors.error,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp)
            )
        }
        Spacer(Modifier.height(16.dp))
        Button(
            onClick = {
                if (key.isBlank()) {
                    // isBlank refuses an all-space key, but a key with outer spaces passes and is
                    // saved exactly as typed, untrimmed.
                    error = "请输入 API Key"
                    return@Button
                }
                checking = true
                error = null
                scope.launch {
                    // validateApiKey takes no key, so the key is saved first for the check to use.
                    repository.saveApiKey(key)
                    val result = repository.validateApiKey()
                    // The flag is dropped before branching, so the button is enabled again after
                    // success and after failure.
                    checking = false
                    result.onSuccess { onLoggedIn() }.onFailure { e ->
                        // A key that failed the check is not kept for the next launch.
                        store.token = null
                        // A failure without a message falls back to the fixed text.
                        error = e.message ?: "验证失败"
                    }
                }
            },
            enabled = !checking,
            modifier = Modifier.fillMaxWidth().height(48.dp),
            colors = ButtonDefaults.buttonColors(containerColor = AppColors.primary, contentColor = AppColors.onPrimary)
        ) {
            // While checking, the button shows an 18dp spinner instead of its label and cannot be
            // pressed.
            if (checking) CircularProgressIndicator(Modifier.size(18.dp), color = AppColors.onPrimary, strokeWidth = 2.dp)
            else Text("登录")
        }
    }
}
