package com.renrira.grass.feature.planeDemand.publish

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.navigation.NavController
import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.core.network.putIfNotNull
import com.renrira.grass.core.session.SessionStore
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.planeDemand.DemandLocation
import com.renrira.grass.feature.login.LoginSheetLauncher
import java.time.LocalTime
import org.json.JSONObject

/**
 * Validate the form, publish the demand, and - on success - navigate to
 * `planeDemand/detail/{demandNo}` while popping `planeDemand/publish` off the backstack.
 * Validation:
 *  - the user must be logged in, otherwise the login sheet is shown
 *  - >=1 adult is required
 *  - at most 1 infant per adult + total <= 9
 *  - dep and arr city must be chosen and differ
 *  - specified-flight fields must be filled when the toggle is on
 *  - time bounds must be ordered when the toggle is off
 */
suspend fun submitPlaneDemand(
    session: SessionStore,
    loginSheetLauncher: LoginSheetLauncher,
    repo: PlaneDemandRepository,
    nav: NavController,
    adultState: MutableIntState,
    infantState: MutableIntState,
    childState: MutableIntState,
    depLocationState: MutableState<DemandLocation>,
    arrLocationState: MutableState<DemandLocation>,
    specifiedState: MutableState<Boolean>,
    depTimeState: MutableState<String>,
    arrTimeState: MutableState<String>,
    flightNoState: MutableState<String>,
    airlineState: MutableState<String>,
    timeStartState: MutableState<String>,
    timeEndState: MutableState<String>,
    departDateState: MutableState<String>,
    cabinState: MutableIntState,
    acceptTransferState: MutableState<Boolean>,
    acceptStopState: MutableState<Boolean>,
    needInvoiceState: MutableState<Boolean>,
    needItineraryState: MutableState<Boolean>,
) {
    // The login check comes first, so a logged-out user gets the login sheet and never sees a
    // validation toast.
    if (!session.isLoggedIn) {
        loginSheetLauncher.show()
        return
    }
    // ---- Local form validation (no network round-trip yet) --------------------------------
    if (adultState.intValue < 1) {
        ToastTopUtil.pop("至少需要1名成人乘机人", warning = true)
        return
    }
    // Allows at most one infant per adult: 2 adults with 2 infants pass, with 3 infants fail.
    if (infantState.intValue > adultState.intValue) {
        ToastTopUtil.pop("每名成人最多携带1名婴儿", warning = true)
        return
    }
    val total = adultState.intValue + childState.intValue + infantState.intValue
    // Infants count toward the limit: 6 adults, 2 children and 2 infants make 10 and are rejected.
    if (total > 9) {
        ToastTopUtil.pop("单个需求最多支持9名乘机人", warning = true)
        return
    }
    // isBlank also rejects codes made only of whitespace.
    if (depLocationState.value.cityCode.isBlank() ||
        arrLocationState.value.cityCode.isBlank()
    ) {
        ToastTopUtil.pop("请选择出发地和目的地", warning = true)
        return
    }
    // Locations are compared by cityCode alone, so two locations sharing a cityCode are rejected
    // even if their other fields differ.
    if (depLocationState.value.cityCode == arrLocationState.value.cityCode) {
        ToastTopUtil.pop("出发地和目的地不能相同", warning = true)
        return
    }
    if (specifiedState.value &&
        (depTimeState.value.isBlank() || arrTimeState.value.isBlank() ||
            flightNoState.value.trim().isBlank() || airlineState.value.trim().isBlank())
    ) {
        ToastTopUtil.pop("请完整填写指定航班信息", warning = true)
        return
    }
    // Without a specified flight the time range must parse and start before it ends;
    // unparsable times count as an invalid range.
    val timeRangeOk =
        runCatching { LocalTime.parse(timeStartState.value) < LocalTime.parse(timeEndState.value) }.getOrDefault(false)
    // The range is parsed even in specified mode but only enforced here. Parsing is strict, so
    // "08:00" to "12:00" passes while "12:00" to "08:00", equal times, or unparsable text are all
    // rejected.
    if (!specifiedState.value && !timeRangeOk) {
        ToastTopUtil.pop("请选择正确的出发时间范围", warning = true)
        return
    }

    // ---- Build the request body -------------------------------------------------------------
    val body = JSONObject()
        .put("dep_city_code", depLocationState.value.cityCode)
        .put("dep_city_name", depLocationState.value.cityName)
        .put("arr_city_code", arrLocationState.value.cityCode)
        .put("arr_city_name", arrLocationState.value.cityName)
        .put("depart_date", departDateState.value)
        .put("adult_count", adultState.intValue)
        .put("child_count", childState.intValue)
        .put("infant_count", infantState.intValue)
        .put("cabin_type", cabinState.intValue)
        // The passenger cert type is always sent as 3.
        .put("passenger_cert_type", 3)
        // is_international: 1 if either endpoint is international.
        .put(
            "is_international",
            if (!depLocationState.value.international && !arrLocationState.value.international) 0 else 1,
        )
        .put("max_transfer_count", if (acceptTransferState.value) 99 else 0)
        .put("max_stop_count", if (acceptStopState.value) 99 else 0)
        .put("specified_flight", if (specifiedState.value) 1 else 0)
        .put("need_invoice", if (needInvoiceState.value) 1 else 0)
        .put("need_itinerary", if (needItineraryState.value) 1 else 0)
        .apply {
            // time_* fields are only set in time-range (non-specified) mode.
            putIfNotNull("time_start", if (specifiedState.value) null else timeStartState.value)
            putIfNotNull("time_end", if (specifiedState.value) null else timeEndState.value)
            // specified_* fields are only set in specified-flight mode.
            putIfNotNull("specified_dep_time", if (specifiedState.value) depTimeState.value else null)
            putIfNotNull("specified_arr_time", if (specifiedState.value) arrTimeState.value else null)
            // Validation checks these values trimmed, but they are sent exactly as entered.
            putIfNotNull("specified_flight_no", if (specifiedState.value) flightNoState.value else null)
            putIfNotNull("specified_airline", if (specifiedState.value) airlineState.value else null)
            // dep/arr_airport_* only set when the location is an airport (not just a city).
            putIfNotNull(
                "dep_airport_code",
                depLocationState.value.takeIf { it.airport }?.code,
            )
            // takeIf turns a non-airport location into null, so no airport value is passed for it.
            putIfNotNull(
                "dep_airport_name",
                depLocationState.value.takeIf { it.airport }?.name,
            )
            putIfNotNull(
                "arr_airport_code",
                arrLocationState.value.takeIf { it.airport }?.code,
            )
            putIfNotNull(
                "arr_airport_name",
                arrLocationState.value.takeIf { it.airport }?.name,
            )
        }

    // ---- POST and branch ---------------------------------------------------------------------
    when (val result = repo.publish(body)) {
        is RepoResult.Success -> {
            // Invalidate the cached demand list.
            repo.invalidateDemandList()
            val demandNo = result.data
            // The demand list is already invalidated at this point, so it refreshes even when a
            // blank number stops the navigation.
            if (demandNo.isBlank()) {
                ToastTopUtil.pop("需求单号获取失败，请稍后重试", isError = true)
                return
            }
            nav.navigate("planeDemand/detail/$demandNo") {
                // Removing the publish route inclusively means Back from the detail screen skips
                // the submitted form.
                popUpTo("planeDemand/publish") { inclusive = true }
            }
        }
        is RepoResult.Error -> ToastTopUtil.pop(result.message, isError = true)
    }
}
