/*
 * A callback that writes each string it receives into the shared text state.
 */
package com.garletro.clone.ui.settings

import androidx.compose.runtime.MutableState

internal class SetTextAction(
    private val text: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(value: String) {
        text.value = value
    }
}
