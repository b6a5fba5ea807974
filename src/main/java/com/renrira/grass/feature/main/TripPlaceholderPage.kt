/*
 * Shows a static placeholder screen with a bold title and a muted note, centred in the available
 * space, with no state or callbacks.
 */
package com.renrira.grass.feature.main

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.renrira.grass.core.design.GrassColors

@Composable
fun TripPlaceholderPage(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, then fillMaxSize and 24 dp padding. Center and
    // CenterHorizontally place both texts in the middle.
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("行程", fontWeight = FontWeight.SemiBold, style = MaterialTheme.typography.titleLarge)
        Text("机票需求订单会在详情页进入完整退改签流程", color = GrassColors.mutedTextColor)
    }
}
