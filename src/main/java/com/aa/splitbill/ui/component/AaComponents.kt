/*
 * Defines a shared row-scoped button label that shows the delete text in the coral theme color.
 */
package com.aa.splitbill.ui.component

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.aa.splitbill.ui.theme.AaCoral

internal val deleteButtonLabel: @Composable RowScope.() -> Unit = {
    Text("删除", color = AaCoral)
}
