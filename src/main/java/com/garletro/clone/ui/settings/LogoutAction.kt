/*
 * A callback that clears everything in the secure store and only then runs onLogout.
 */
package com.garletro.clone.ui.settings

import com.garletro.clone.data.local.SecureStore

internal class LogoutAction(
    private val store: SecureStore,
    private val onLogout: () -> Unit,
) : () -> Unit {
    override fun invoke() {
        store.clearAll()
        onLogout()
    }
}
