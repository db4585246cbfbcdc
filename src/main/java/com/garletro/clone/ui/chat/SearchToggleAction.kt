/*
 * Invoking calls the callback with the inverse of the captured search flag.
 */
package com.garletro.clone.ui.chat

internal class SearchToggleAction(
    private val onSearchToggle: (Boolean) -> Unit,
    private val searchEnabled: Boolean,
) : () -> Unit {
    override fun invoke() {
        onSearchToggle(!searchEnabled)
    }
}
