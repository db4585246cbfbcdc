package com.garletro.clone.ui.chat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * The flag is fixed at construction, so every call sends the same negated value.
 */
internal class ThinkingToggleAction(
    private val onThinkingToggle: (Boolean) -> Unit,
    private val thinkingEnabled: Boolean,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        onThinkingToggle(!thinkingEnabled)
    }
}
