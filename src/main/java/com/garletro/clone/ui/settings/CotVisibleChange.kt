/*
 * Callback for the chain-of-thought toggle that writes the new value into the Compose state and
 * the store.
 */
package com.garletro.clone.ui.settings

import androidx.compose.runtime.MutableState

import com.garletro.clone.data.local.SecureStore

internal class CotVisibleChange(
    private val store: SecureStore, private val cotVisible: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(visible: Boolean) {
        // State is set before the store, matching the other toggle callbacks.
        cotVisible.value = visible
        store.cotVisible = visible
    }
}
