/*
 * Runs the plane-demand publish screen. The page reads the saved draft once, keeps each form field
 * in its own state holder and hands those holders to the card, bottom-bar and picker builders, so
 * all parts share the same values. Bottom sheets open from small target states: a non-empty
 * location or time target, or a true flag, shows the matching sheet, and confirming writes the
 * field and resets the target. Leaving composition saves every field back as a draft.
 * LocationPickerSheet shows cached locations at once, refreshes them from the repository and
 * searches on each keyword change.
 */
package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController
import com.renrira.grass.core.design.GrassBottomSheetHeader
import com.renrira.grass.core.design.GrassCard
import com.renrira.grass.core.design.GrassColors
import com.renrira.grass.core.design.GrassDatePickerSheet
import com.renrira.grass.core.design.GrassModalBottomSheet
import com.renrira.grass.core.design.GrassPage
import com.renrira.grass.core.design.GrassPageBottomSpacer
import com.renrira.grass.core.design.GrassPageTopSpacer
import com.renrira.grass.core.design.GrassSegmentedTab
import com.renrira.grass.core.design.GrassTimePickerSheet
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.planeDemand.PlaneDemandPublishDraft
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.DemandLocation
import com.renrira.grass.feature.login.LoginSheetLauncher
import java.time.LocalDate
import java.time.LocalTime

/**
 * 发布需求：航线、日期、乘机人数、舱位、出发时间范围或指定航班；底部「发布需求」提交。
 * The form starts from the saved draft and is saved back as a draft when the page closes.
 */
@Composable
fun PlaneDemandPublishPage(
    nav: NavController,
    repo: PlaneDemandRepository,
    session: SessionStore,
    loginSheetLauncher: LoginSheetLauncher,
) {
    // remember loads the draft only on first composition; recompositions keep the same object, and
    // every state below is seeded from it once.
    val draft = remember { repo.loadPublishDraft() }
    val depLocationState = remember { mutableStateOf(draft.departure) }
    val arrLocationState = remember { mutableStateOf(draft.arrival) }
    // A draft without a date starts at tomorrow.
    val departDateState = remember { mutableStateOf(draft.departDate.ifBlank { LocalDate.now().plusDays(1).toString() }) }
    val adultState = remember { mutableIntStateOf(draft.adultCount) }
    val childState = remember { mutableIntStateOf(draft.childCount) }
    val infantState = remember { mutableIntStateOf(draft.infantCount) }
    val cabinState = remember { mutableIntStateOf(draft.cabinType) }
    val acceptTransferState = remember { mutableStateOf(draft.acceptTransfer) }
    val acceptStopState = remember { mutableStateOf(draft.acceptStop) }
    val specifiedState = remember { mutableStateOf(draft.specifiedFlight) }
    val needInvoiceState = remember { mutableStateOf(draft.needInvoice) }
    val needItineraryState = remember { mutableStateOf(draft.needItinerary) }
    val depTimeState = remember { mutableStateOf(draft.departureTime) }
    val arrTimeState = remember { mutableStateOf(draft.arrivalTime) }
    val flightNoState = remember { mutableStateOf(draft.flightNo) }
    val airlineState = remember { mutableStateOf(draft.airline) }
    val timeStartState = remember { mutableStateOf(draft.timeStart) }
    val timeEndState = remember { mutableStateOf(draft.timeEnd) }
    // "dep" or "arr" opens the location picker for that end; "" closes it.
    val locationTargetState = remember { mutableStateOf("") }
    val showDatePickerState = remember { mutableStateOf(false) }
    val showPassengerPickerState = remember { mutableStateOf(false) }
    // "dep", "arr", "start" or "end" opens the time picker for that field; "" closes it.
    val timePickerTargetState = remember { mutableStateOf("") }
    // Starts at 0, so the scroll effect below does nothing on first composition; each later change
    // relaunches it.
    val specifiedFlightFocusRequestState = remember { mutableIntStateOf(0) }
    // The scope goes to the bottom bar; scrollState is shared by the form column and the scroll
    // effect.
    val scope = rememberCoroutineScope()
    val scrollState = rememberScrollState()

    // Keyed on Unit, the effect runs once; onDispose reads the states when the page leaves
    // composition, so the latest edits are saved whether or not the demand was published. A draft
    // that had no date is saved with the tomorrow default filled in.
    DisposableEffect(Unit) {
        onDispose {
            repo.savePublishDraft(
                PlaneDemandPublishDraft(
                    departure = depLocationState.value,
                    arrival = arrLocationState.value,
                    departDate = departDateState.value,
                    adultCount = adultState.intValue,
                    childCount = childState.intValue,
                    infantCount = infantState.intValue,
                    cabinType = cabinState.intValue,
                    acceptTransfer = acceptTransferState.value,
                    acceptStop = acceptStopState.value,
                    specifiedFlight = specifiedState.value,
                    needInvoice = needInvoiceState.value,
                    needItinerary = needItineraryState.value,
                    departureTime = depTimeState.value,
                    arrivalTime = arrTimeState.value,
                    flightNo = flightNoState.value,
                    airline = airlineState.value,
                    timeStart = timeStartState.value,
                    timeEnd = timeEndState.value,
                ),
            )
        }
    }
    // The flight fields sit at the end of the form, so focusing one scrolls to the end.
    LaunchedEffect(specifiedFlightFocusRequestState.intValue) {
        // The check skips the initial 0. A new request during the scroll cancels the running
        // animation and restarts it toward maxValue as measured at that moment.
        if (specifiedFlightFocusRequestState.intValue > 0) scrollState.animateScrollTo(scrollState.maxValue)
    }

    // The bottom bar gets every form state plus the repository, session, login launcher and
    // navigation, so it can read the live values.
    GrassPage(
        title = "发布需求",
        onBack = { nav.popBackStack() },
        bottomBar = {
            BottomActionBarContent(
                scope, session, loginSheetLauncher, repo, nav, adultState, infantState, childState,
                depLocationState, arrLocationState, specifiedState, depTimeState, arrTimeState,
                flightNoState, airlineState, timeStartState, timeEndState, departDateState, cabinState,
                acceptTransferState, acceptStopState, needInvoiceState, needItineraryState,
            )()
        },
    ) {
        // The scroll modifier comes before padding, so the 16dp side padding scrolls with the
        // content; this scrollState is the one the focus effect animates.
        Column(
            modifier = Modifier.verticalScroll(scrollState).padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            GrassPageTopSpacer()
            // The first card takes the route, date and passenger states together with the states
            // that open their pickers.
            GrassCard {
                with(
                    DemandCardContent(
                        depLocationState, arrLocationState, locationTargetState, departDateState,
                        showDatePickerState, adultState, childState, infantState, showPassengerPickerState,
                    ),
                ) { invoke() }
            }
            GrassCard {
                // The second card's builders run in the card's scope (this); the flight-row
                // builder also gets the focus counter and the time-picker target.
                DemandCardTopContent(cabinState, specifiedState, needInvoiceState, needItineraryState)(this)
                DemandDivider()
                DemandCardRowsContent(
                    specifiedState, depTimeState, timePickerTargetState, arrTimeState, flightNoState,
                    specifiedFlightFocusRequestState, airlineState, timeStartState, timeEndState,
                )(this)
            }
            GrassPageBottomSpacer()
        }
    }

    // Only "dep" means departure; any other non-empty target edits the arrival. Picking a city
    // stores it, records it through rememberLocation and clears the target, which removes the
    // sheet.
    if (locationTargetState.value.isNotEmpty()) {
        val departure = locationTargetState.value == "dep"
        LocationPickerSheet(
            repo = repo,
            title = if (departure) "选择出发地" else "选择目的地",
            selected = if (departure) depLocationState.value else arrLocationState.value,
            onDismiss = { locationTargetState.value = "" },
            onSelect = { location ->
                if (departure) depLocationState.value = location else arrLocationState.value = location
                repo.rememberLocation(location)
                locationTargetState.value = ""
            },
        )
    }
    if (showDatePickerState.value) {
        // An unparsable date opens the picker on today; confirming stores LocalDate.toString(),
        // the ISO yyyy-MM-dd form that displayDate and weekdayText parse.
        GrassDatePickerSheet(
            date = runCatching { LocalDate.parse(departDateState.value) }.getOrDefault(LocalDate.now()),
            onDismiss = { showDatePickerState.value = false },
            onConfirm = {
                departDateState.value = it.toString()
                showDatePickerState.value = false
            },
        )
    }
    if (showPassengerPickerState.value) {
        // The sheet edits the count states directly, so changes take effect at once and dismissing
        // only hides it.
        PassengerCountSheet(adultState, childState, infantState) { showPassengerPickerState.value = false }
    }
    // Only the four known targets map to a state; an empty or unknown target yields null and no
    // time sheet, and a single target means at most one time sheet.
    val timeState = when (timePickerTargetState.value) {
        "dep" -> depTimeState
        "arr" -> arrTimeState
        "start" -> timeStartState
        "end" -> timeEndState
        else -> null
    }
    if (timeState != null) {
        // An unset or unparsable time opens at 09:00. Confirming formats as zero-padded HH:mm, so
        // 7:05 is stored as "07:05", which LocalTime.parse reads back next time.
        GrassTimePickerSheet(
            time = runCatching { LocalTime.parse(timeState.value) }.getOrDefault(LocalTime.of(9, 0)),
            onDismiss = { timePickerTargetState.value = "" },
            onConfirm = {
                timeState.value = "%02d:%02d".format(it.hour, it.minute)
                timePickerTargetState.value = ""
            },
        )
    }
}

@Composable
private fun PassengerCountSheet(
    adultState: MutableIntState,
    childState: MutableIntState,
    infantState: MutableIntState,
    onDismiss: () -> Unit,
) {
    // The three rows share the caller's states and there is no confirm step; both the header close
    // and onDismissRequest just call onDismiss.
    GrassModalBottomSheet(onDismissRequest = onDismiss, containerColor = GrassColors.bottomSheetColor) {
        GrassBottomSheetHeader(title = "乘机人数", onClose = onDismiss)
        Column(Modifier.padding(start = 24.dp, end = 24.dp, bottom = 32.dp)) {
            PassengerCountRow("成人", "12岁及以上", adultState)
            PassengerCountRow("儿童", "2-12岁", childState)
            PassengerCountRow("婴儿", "14天-2岁", infantState)
        }
    }
}

/** Counts run from 0 to 9; the publish checks decide what combination is allowed. */
@Composable
private fun PassengerCountRow(label: String, hint: String, state: MutableIntState) {
    // Example: at 9 a ＋ tap does nothing and at 0 a － tap does nothing; both buttons change the
    // shared state in place.
    Row(Modifier.fillMaxWidth().height(56.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(label, color = GrassColors.primaryTextColor, fontSize = 16.sp)
        Text(hint, modifier = Modifier.padding(start = 8.dp).weight(1f), color = GrassColors.mutedTextColor, fontSize = 12.sp)
        // TimeChip is reused as a stepper button; its text is never blank, so the 请选择 prompt never
        // shows.
        TimeChip("－", onClick = { if (state.intValue > 0) state.intValue-- })
        Text("${state.intValue}", modifier = Modifier.width(40.dp), color = GrassColors.primaryTextColor, fontSize = 16.sp, textAlign = TextAlign.Center)
        TimeChip("＋", onClick = { if (state.intValue < 9) state.intValue++ })
    }
}

/**
 * City and airport picker: a search field; without a keyword, 国内 shows hot cities, history, the
 * letter index and the letter groups, and 国际 shows the cities of each country.
 */
@Composable
private fun LocationPickerSheet(
    repo: PlaneDemandRepository,
    title: String,
    selected: DemandLocation,
    onDismiss: () -> Unit,
    onSelect: (DemandLocation) -> Unit,
) {
    // These states live only while the sheet is composed; it leaves composition when the target is
    // cleared, so each opening starts with an empty keyword on the 国内 tab.
    val keyword = remember { mutableStateOf("") }
    val areaState = remember { mutableStateOf("国内") }
    // Keyed by country code and passed to each CountryItem.
    val expandedCountries = remember { mutableStateMapOf<String, Boolean>() }
    // The cached list shows at once; the first effect replaces it only on a RepoResult.Success, so
    // a failed refresh keeps the cached list.
    val locations = remember { mutableStateOf(repo.cachedLocations()) }
    val history = remember { mutableStateOf(repo.locationHistory()) }
    val found = remember { mutableStateOf(LocationSearchResult()) }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    LaunchedEffect(Unit) {
        (repo.locations() as? RepoResult.Success)?.let { locations.value = it.data }
    }
    // Runs again for every keyword, including a blank one, and a newer keyword cancels the
    // previous search. Results split into non-airport cities and airports; a failed search keeps
    // the last results.
    LaunchedEffect(keyword.value) {
        (repo.searchLocations(keyword.value) as? RepoResult.Success)?.let { result ->
            found.value = LocationSearchResult(result.data.filterNot { it.airport }, result.data.filter { it.airport })
        }
    }
    GrassModalBottomSheet(onDismissRequest = onDismiss, containerColor = GrassColors.bottomSheetColor) {
        GrassBottomSheetHeader(title = title, onClose = onDismiss)
        Column(Modifier.padding(horizontal = 16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            GrassCard {
                InlineInput(keyword.value, { keyword.value = it }, "搜索城市或机场", textAlign = TextAlign.Start)
            }
            GrassSegmentedTab(
                selectedIndex = if (areaState.value == "国内") 0 else 1,
                tabs = listOf("国内", "国际"),
                modifier = Modifier.fillMaxWidth(),
            ) { areaState.value = if (it == 0) "国内" else "国际" }
        }
        // Airports never enter the browse lists. Domestic cities group by the upper-cased first
        // letter of spelling, in sorted order, so "beijing" goes under B; an empty spelling makes
        // an empty key that sorts first.
        val cities = locations.value.filterNot { it.airport }
        val domestic = cities.filterNot { it.international }
        val grouped = domestic.groupBy { it.spelling.take(1).uppercase() }.toSortedMap()
        // The letter index scrolls to item groupStart + i: after hot cities, history and the index.
        val groupStart = if (history.value.isEmpty()) 2 else 3
        // The list has a fixed 480dp height, so it scrolls inside the sheet instead of growing
        // with its content.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxWidth().height(480.dp),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // A non-blank keyword replaces both tabs with search results; both sections show even
            // when one is empty.
            if (keyword.value.isNotBlank()) {
                item { CityGridSection("城市", found.value.cities, selected, onSelect) }
                item { CityGridSection("机场", found.value.airports, selected, onSelect) }
            } else if (areaState.value == "国内") {
                item { with(DomesticLocationHotCities(cities.filter { it.hot }, selected, onSelect)) { invoke() } }
                if (history.value.isNotEmpty()) {
                    item {
                        with(
                            DomesticLocationHistory(history.value, selected, onSelect) {
                                repo.clearLocationHistory()
                                history.value = emptyList()
                            },
                        ) { invoke() }
                    }
                }
                // The index gets the same sorted keys as the groups below, so its i-th letter
                // lines up with item groupStart + i.
                item { with(DomesticLocationLetterIndex(grouped.keys.toList(), scope, listState, groupStart)) { invoke() } }
                grouped.keys.forEach { letter ->
                    item { with(DomesticLocationGroup(letter, grouped, selected, onSelect)) { invoke() } }
                }
            } else {
                // International cities group by countryCode in order of first appearance, one item
                // per country, all sharing expandedCountries.
                cities.filter { it.international }.groupBy { it.countryCode }.forEach { (countryCode, values) ->
                    item { CountryItem(expandedCountries, countryCode, values, areaState, selected, onSelect) }
                }
            }
            // A 24dp spacer ends every branch of the list.
            item { Spacer(Modifier.height(24.dp)) }
        }
    }
}
