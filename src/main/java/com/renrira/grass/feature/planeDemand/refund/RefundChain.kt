/*
 * Renders a refund chain whose first snapshot is treated as the current booking and whose last is
 * treated as the original order. Each snapshot is passed to RefundChainNode with a title from
 * refundChainNodeTitle and flags derived from its position.
 */
package com.renrira.grass.feature.planeDemand.refund

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renrira.grass.core.design.GrassColors

// Lays out the refund chain as a vertical column: a header row, then one node per
// snapshot with a short connector line between nodes.
@Composable
internal fun RefundChain(nodes: List<RefundChainNodeSnapshot>) {
    // Column spacing applies to every child, connectors included, so two nodes sit 8 + 6 + 8 =
    // 22dp apart.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp), horizontalAlignment = Alignment.Start) {
        Row(horizontalArrangement = Arrangement.spacedBy(7.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("退款链路", color = GrassColors.primaryTextColor, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            Text("当前改签 → 原单", color = GrassColors.mutedTextColor, fontSize = 11.sp)
        }
        // An empty list draws only the header row.
        nodes.forEachIndexed { index, node ->
            if (index > 0) {
                // Drawn only before non-first nodes, so n nodes get n − 1 connectors.
                Box(Modifier.padding(start = 9.dp).width(1.dp).height(6.dp).background(GrassColors.themeColor.copy(alpha = 0.30f)))
            }
            // A single node gets both isCurrent and isOriginal. A non-rebook node in the middle is
            // also marked original.
            RefundChainNode(
                snapshot = node,
                title = refundChainNodeTitle(node, index, nodes.lastIndex),
                isCurrent = index == 0,
                isOriginal = index == nodes.lastIndex || !node.isRebookNode,
            )
        }
    }
}
