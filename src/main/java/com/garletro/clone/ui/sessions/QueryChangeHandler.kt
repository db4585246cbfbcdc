/*
 * Serves as a text-change callback; every call overwrites the shared query state with the full new
 * text.
 */
package com.garletro.clone.ui.sessions

import androidx.compose.runtime.MutableState

/** Keeps search-box text in [query]. */
internal class QueryChangeHandler(
    private val query: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        query.value = text
    }
}
