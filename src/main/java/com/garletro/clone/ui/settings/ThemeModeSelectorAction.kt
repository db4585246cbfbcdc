/*
 * Binds one theme mode string to a callback, so invoking it passes that mode.
 */
package com.garletro.clone.ui.settings

internal class ThemeModeSelectorAction(
    private val onThemeModeChange: (String) -> Unit,
    private val mode: String
) : () -> Unit {
    override fun invoke() = onThemeModeChange(mode)
}
