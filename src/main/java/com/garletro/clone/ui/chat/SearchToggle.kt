/*
 * Records the search switch in shared state, which SendAction reads at the moment a message is
 * sent.
 */
package com.garletro.clone.ui.chat

import androidx.compose.runtime.MutableState

internal class SearchToggle(
    private val searchEnabled: MutableState<Boolean>
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) {
        searchEnabled.value = enabled
    }

}
