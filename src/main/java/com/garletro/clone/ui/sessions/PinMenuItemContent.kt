/*
 * Draws the inside of the pin menu item in a row: a small push-pin icon, an 8 dp gap, then a label
 * chosen from the session's pinned flag.
 */
package com.garletro.clone.ui.sessions

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PushPin
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.garletro.clone.data.local.SessionEntity

internal class PinMenuItemContent(
    private val session: SessionEntity,
) {
    /**
     * This is an extension on RowScope, so it can only be called from inside a Row's content.
     */
    @Composable
    operator fun RowScope.invoke() {
        // With a null content description, accessibility services skip the icon and read the label
        // text that follows.
        Icon(
            Icons.Default.PushPin,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(Modifier.width(8.dp))
        // The label follows the pinned flag of [session] as it was when this item was built.
        Text(if (session.pinned) "取消置顶" else "置顶")
    }
}
