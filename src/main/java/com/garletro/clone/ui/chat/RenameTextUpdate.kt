/*
 * Stores each edit of the rename text so confirming later uses the latest value.
 */
package com.garletro.clone.ui.chat

import androidx.compose.runtime.MutableState

internal class RenameTextUpdate(
    private val text: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        text.value = value
    }

}
