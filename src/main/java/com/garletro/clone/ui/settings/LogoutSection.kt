/*
 * Shows a single logout row in the error colour. Tapping it does not log out. It only sets the
 * caller's showLogoutDialog flag to true.
 */
package com.garletro.clone.ui.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Logout
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.res.stringResource
import com.garletro.clone.R
import com.garletro.clone.ui.theme.AppColors

/**
 * "退出登录" 区段 — 触发确认弹窗。
 */
@Composable
internal fun ColumnScope.LogoutSection(showLogoutDialog: MutableState<Boolean>) {
    // remember keyed on the state object keeps one click lambda across recompositions until a
    // different MutableState instance is passed in.
    SettingItem(
        icon = Icons.Filled.Logout,
        title = stringResource(R.string.logout),
        titleColor = AppColors.error,
        onClick = remember(showLogoutDialog) { { showLogoutDialog.value = true } }
    )
}
