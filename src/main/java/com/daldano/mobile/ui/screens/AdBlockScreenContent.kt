/*
 * Two composable column bodies describe ad-blocking reach. One lists each AdBlockInfo.BLOCKS entry
 * with a check mark under a green heading. The other lists each DOES_NOT_BLOCK entry with a cross
 * under an amber heading, then adds a fixed YouTube note. Both are ColumnScope-receiver lambdas,
 * so they must be invoked inside a column's content.
 */
package com.daldano.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.daldano.core.ops.AdBlockInfo
import com.daldano.mobile.ui.AppText
import com.daldano.mobile.ui.DaldaNoPalette

internal val blockedContentCard: @Composable ColumnScope.() -> Unit = {
    AppText(
        text = "可过滤的内容",
        color = DaldaNoPalette.greenInk,
        style = MaterialTheme.typography.titleMedium,
    )
    Column(
        modifier = Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Rows follow the collection's iteration order and show each entry's string form; an empty
        // collection leaves just the heading.
        AdBlockInfo.BLOCKS.forEach { block ->
            AppText("✓  $block", color = DaldaNoPalette.ink, style = MaterialTheme.typography.bodyLarge)
        }
    }
}
internal val unblockedContentCard: @Composable ColumnScope.() -> Unit = {
    AppText(
        text = "无法过滤的内容",
        color = DaldaNoPalette.amberInk,
        style = MaterialTheme.typography.titleMedium,
    )
    Column(
        modifier = Modifier.padding(top = 6.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        // Even when this list is empty, the YouTube note below still renders, 10dp under the
        // column.
        AdBlockInfo.DOES_NOT_BLOCK.forEach { block ->
            AppText("✗  $block", color = DaldaNoPalette.ink, style = MaterialTheme.typography.bodyLarge)
        }
    }
    AppText(
        text = "YouTube ads will still show. Only YouTube Premium or a patched YouTube app removes them.",
        modifier = Modifier.padding(top = 10.dp),
        color = DaldaNoPalette.amberInk,
        style = MaterialTheme.typography.titleMedium,
    )
}
