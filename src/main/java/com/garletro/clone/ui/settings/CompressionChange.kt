/*
 * Callback for the compression toggle that writes the new value into the Compose state and the
 * store.
 */
package com.garletro.clone.ui.settings

import androidx.compose.runtime.MutableState

import com.garletro.clone.data.local.SecureStore

internal class CompressionChange(
    private val store: SecureStore, private val compressionEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        // The state write redraws the switch; the store gets the same value next.
        compressionEnabled.value = enabled
        store.compressionEnabled = enabled
    }
}
