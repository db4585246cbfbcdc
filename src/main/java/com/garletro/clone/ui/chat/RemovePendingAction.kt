package com.garletro.clone.ui.chat

/**
 * Binds one fixed index to a callback with no arguments, so each item removes its own entry.
 */
internal class RemovePendingAction(
    private val onRemovePending: Function1<Int, Unit>,
    private val index: Int
) : Function0<Unit> {
    override fun invoke() {
        onRemovePending(index)
    }

}
