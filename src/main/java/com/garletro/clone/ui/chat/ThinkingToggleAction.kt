/*
 * Invoking passes the callback the inverse of the thinking flag fixed at construction.
 */
package com.garletro.clone.ui.chat

internal class ThinkingToggleAction(
    private val onThinkingToggle: (Boolean) -> Unit,
    private val thinkingEnabled: Boolean,
) : () -> Unit {
    override fun invoke() {
        onThinkingToggle(!thinkingEnabled)
    }
}
