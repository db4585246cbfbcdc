/*
 * Starts voice input and appends the returned text to the input after a space, or replaces a blank
 * input; "hi" plus "there" gives "hi there". Input is read when the callback runs.
 */
package com.garletro.clone.ui.chat

import androidx.compose.runtime.MutableState

internal class VoiceInput(
    private val onVoiceInput: ((String) -> Unit) -> Unit,
    private val input: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        onVoiceInput { text ->
            input.value = if (input.value.isBlank()) text else "${input.value} $text"
        }
    }

}
