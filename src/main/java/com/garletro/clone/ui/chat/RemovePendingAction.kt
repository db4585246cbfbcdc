/*
 * Binds one index so a no-argument callback removes that pending entry.
 */
package com.garletro.clone.ui.chat

internal class RemovePendingAction(
    private val onRemovePending: (Int) -> Unit,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onRemovePending(index)
    }

}
