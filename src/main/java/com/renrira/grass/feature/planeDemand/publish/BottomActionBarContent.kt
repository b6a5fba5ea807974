package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.navigation.NavController

import com.renrira.grass.core.design.BottomActionBar
import com.renrira.grass.core.design.GrassBottomButton
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.domain.planeDemand.DemandLocation
import com.renrira.grass.feature.login.LoginSheetLauncher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Holds the publish form's state holders so the button can hand them all to submitPlaneDemand. The
 * caller owns every state and the coroutine scope.
 */
internal class BottomActionBarContent(
    private val scope: CoroutineScope,
    private val session: SessionStore,
    private val loginSheetLauncher: LoginSheetLauncher,
    private val repo: PlaneDemandRepository,
    private val nav: NavController,
    private val adultState: MutableIntState,
    private val infantState: MutableIntState,
    private val childState: MutableIntState,
    private val depLocationState: MutableState<DemandLocation>,
    private val arrLocationState: MutableState<DemandLocation>,
    private val specifiedState: MutableState<Boolean>,
    private val depTimeState: MutableState<String>,
    private val arrTimeState: MutableState<String>,
    private val flightNoState: MutableState<String>,
    private val airlineState: MutableState<String>,
    private val timeStartState: MutableState<String>,
    private val timeEndState: MutableState<String>,
    private val departDateState: MutableState<String>,
    private val cabinState: MutableIntState,
    private val acceptTransferState: MutableState<Boolean>,
    private val acceptStopState: MutableState<Boolean>,
    private val needInvoiceState: MutableState<Boolean>,
    private val needItineraryState: MutableState<Boolean>,
) {
    /**
     * Draws the bottom bar with a single full-width publish button.
     */
    @Composable
    operator fun invoke() {
        val publishJob = remember { mutableStateOf<Job?>(null) }
        BottomActionBar {
            // A tap launches a coroutine in the caller's scope, unless a publish is still running.
            // Cancelling that scope also cancels a publish already in progress.
            GrassBottomButton(
                text = "发布需求",
                modifier = Modifier.fillMaxWidth(),
                onClick = {
                    if (publishJob.value?.isActive == true) return@GrassBottomButton
                    publishJob.value = scope.launch {
                        // Arguments are positional, so this order must match submitPlaneDemand's
                        // parameter list, with infant before child. The holders are passed rather
                        // than their values, so submitPlaneDemand sees the form as it stands when it
                        // runs, not at the moment of the tap.
                        submitPlaneDemand(
                            session,
                            loginSheetLauncher,
                            repo,
                            nav,
                            adultState,
                            infantState,
                            childState,
                            depLocationState,
                            arrLocationState,
                            specifiedState,
                            depTimeState,
                            arrTimeState,
                            flightNoState,
                            airlineState,
                            timeStartState,
                            timeEndState,
                            departDateState,
                            cabinState,
                            acceptTransferState,
                            acceptStopState,
                            needInvoiceState,
                            needItineraryState,
                        )
                    }
                },
                contentColor = GrassColors.onThemeColor,
            )
        }
    }
}
