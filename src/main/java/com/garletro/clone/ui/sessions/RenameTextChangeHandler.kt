/*
 * Copies each new value from an edited text field into the given string state.
 */
package com.garletro.clone.ui.sessions

import androidx.compose.runtime.MutableState

class RenameTextChangeHandler(
    private val text: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        text.value = value
    }
}
