/*
 * A callback that hides the logout dialog by setting its shared flag to false.
 */
package com.garletro.clone.ui.settings

import androidx.compose.runtime.MutableState

internal class DismissLogoutDialogAction(
    private val showLogoutDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showLogoutDialog.value = false
    }
}
