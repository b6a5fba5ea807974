/*
 * Puts a semibold section title above content inside a GrassCard.
 */
package com.renrira.grass.feature.planeDemand.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors

/**
 * A card of a plane demand form: a section title above its content.
 */
@Composable
internal fun DemandSectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    GrassCard {
        Text(
            text = title,
            modifier = Modifier.padding(bottom = 8.dp),
            color = GrassColors.primaryTextColor,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleSmall,
        )
        // content needs a ColumnScope receiver, so GrassCard's lambda supplies one and the content
        // stacks under the title.
        content()
    }
}
