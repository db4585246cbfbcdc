/*
 * Sends the current input with the thinking and search flags read at tap time, so toggles made
 * before sending take effect. The input is emptied only after send returns, so send always
 * receives the full text.
 */
package com.garletro.clone.ui.chat

import androidx.compose.runtime.MutableState

internal class SendAction(
    private val viewModel: ChatViewModel,
    private val input: MutableState<String>,
    private val thinkingEnabled: MutableState<Boolean>,
    private val searchEnabled: MutableState<Boolean>
) : () -> Unit {
    override fun invoke() {
        viewModel.send(input.value, thinkingEnabled.value, searchEnabled.value); input.value = ""
    }

}
