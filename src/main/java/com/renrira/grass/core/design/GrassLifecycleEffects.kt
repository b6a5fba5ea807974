/*
 * Runs a suspend action each time the host lifecycle reaches RESUMED and cancels it when the
 * lifecycle falls below RESUMED; a new owner or key restarts the loop.
 */
package com.renrira.grass.core.design

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

@Composable
fun GrassReloadOnResume(
    key: Any? = Unit,
    action: suspend () -> Unit,
) {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Keeps the latest lambda so that a recomposition with a new action does not restart the
    // effect.
    val currentAction by rememberUpdatedState(action)
    LaunchedEffect(lifecycleOwner, key) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            currentAction()
        }
    }
}
