/*
 * Writes each edited text value into the shared input state, replacing it entirely.
 */
package com.garletro.clone.ui.chat

import androidx.compose.runtime.MutableState

internal class InputUpdate(
    private val input: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        input.value = value
    }

}
