package com.garletro.clone.ui.chat

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * searchEnabled never changes after construction; repeated calls always pass the same negated
 * flag.
 */
internal class SearchToggleAction(
    private val onSearchToggle: (Boolean) -> Unit,
    private val searchEnabled: Boolean,
) : Lambda<Unit>(0), Function0<Unit> {
    override fun invoke() {
        onSearchToggle(!searchEnabled)
    }
}
