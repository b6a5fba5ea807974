package com.renrira.grass.feature.planeDemand.order

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

import com.renrira.grass.core.design.ToastTopUtil
import com.renrira.grass.data.planeDemand.PlaneDemandRepository
import com.renrira.grass.data.planeDemand.RepoResult
import com.renrira.grass.domain.common.PassengerInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandBuyResult
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import com.renrira.grass.feature.pay.PayCenterLauncher

import java.time.LocalDate
import java.time.Period
import java.time.format.DateTimeFormatter

import org.json.JSONArray
import org.json.JSONObject

internal suspend fun submitPlaneDemandOrder(
    hasExistingOrderHint: Boolean,
    quote: PlaneDemandQuote,
    demand: PlaneDemandInfo,
    selectedPassengers: List<PassengerInfo>,
    repo: PlaneDemandRepository,
    payCenter: PayCenterLauncher,
    total: Double,
    contactName: MutableState<String>,
    contactPhone: MutableState<String>,
    contactEmail: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    knownOrderNo: MutableState<String?>,
    existingUnpaidOrder: MutableState<PlaneDemandBuyResult?>,
) {
    // With an existing-order hint, the expiry, orderability and passenger checks are skipped and
    // the request is sent as is.
    if (!hasExistingOrderHint) {
        if (quote.isExpired()) {
            ToastTopUtil.pop("价格已过期", isError = true)
            return
        }
        if (!quote.canOrder) {
            ToastTopUtil.pop(quote.statusText, isError = true)
            return
        }
        validateDemandPassengers(
            demand = demand,
            selectedPassengers = selectedPassengers,
            contactName = contactName.value,
            contactPhone = contactPhone.value,
            contactEmail = contactEmail.value,
        )?.let {
            ToastTopUtil.pop(it, isError = true)
            return
        }
    }

    // Passenger type is worked out at the departure date, not today.
    val departDate = parseDemandDate(demand.departDate)
    val intl = demand.isInternational == 1
    val passengerJson = JSONArray()
    selectedPassengers.forEach { p ->
        // Certificate category: 2 = passport (international), 1 = ID card (domestic)
        val identification = p.identifications.firstOrNull {
            it.category == if (intl) 2 else 1
        }
        // A passenger with no certificate of the needed category is still sent, with an empty
        // number and expiry.
        val certNo = identification?.idCard ?: ""
        val expireDate = identification?.expirationDate ?: ""
        passengerJson.put(
            JSONObject()
                .put(
                    "passenger_type",
                    planeDemandPassengerTypeAtDeparture(p, departDate, intl),
                )
                .put("cert_type", if (intl) 2 else 1)
                .put("cert_no", certNo)
                .put("cert_expire_date", expireDate.substringBefore(" "))
                .put("birthday", p.birthday.substringBefore(" "))
                .put("gender", p.sex)
                .put("chinese_name", p.name)
                .put("first_name", p.givenNames)
                .put("last_name", p.surName)
                .put("issue_country", "CN")
                .put("nationality", "CN")
                .put("phone", p.phone.ifEmpty { contactPhone.value })
                .put("email", p.email.ifEmpty { contactEmail.value }),
        )
    }
    val body = JSONObject()
        .put("demand_no", demand.demandNo)
        .put("quote_no", quote.quoteNo)
        .put("contact_name", contactName.value)
        .put("contact_phone", contactPhone.value)
        .put("contact_email", contactEmail.value)
        .put("passenger_list", passengerJson)

    isSubmitting.value = true
    val result = repo.buy(body)
    isSubmitting.value = false
    when (result) {
        is RepoResult.Success -> {
            val data = result.data
            // A blank order number keeps the one already known.
            if (data.orderNo.isNotBlank()) {
                knownOrderNo.value = data.orderNo
            }
            // An unpaid existing order is handed to the caller, and an already-paid one only shows
            // a notice; neither opens payment here.
            when (data.scene) {
                "EXISTING_UNPAID" -> {
                    existingUnpaidOrder.value = data
                }
                "PAID" -> {
                    ToastTopUtil.pop("此需求您已支付")
                }
                else -> {
                    if (data.orderNo.isBlank()) {
                        ToastTopUtil.pop("订单创建失败", isError = true)
                    } else {
                        // If the response total is zero or less, the locally computed total is
                        // charged instead.
                        payCenter.show(data.orderNo, data.totalAmount.takeIf { it > 0.0 } ?: total, "demand", data.orderNo)
                    }
                }
            }
        }
        is RepoResult.Error -> {
            ToastTopUtil.pop(result.message, err = true)
        }
    }
}

/** 「去支付」 for a new order: checks the quote and the form, places the order and opens the pay center. */
internal suspend fun internalCreateMockOrderAndPay(
    quote: PlaneDemandQuote,
    demand: PlaneDemandInfo,
    selectedPassengers: List<PassengerInfo>,
    repo: PlaneDemandRepository,
    payCenter: PayCenterLauncher,
    total: Double,
    contactName: MutableState<String>,
    contactPhone: MutableState<String>,
    contactEmail: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    knownOrderNo: MutableState<String?>,
    existingUnpaidOrder: MutableState<PlaneDemandBuyResult?>,
) = submitPlaneDemandOrder(
    false, quote, demand, selectedPassengers, repo, payCenter, total, contactName, contactPhone, contactEmail,
    isSubmitting, knownOrderNo, existingUnpaidOrder,
)

/**
 * 「去支付」 once the server has named an unpaid order for this demand: it is asked again, so an
 * order paid or closed meanwhile is not paid twice, and the unpaid order it answers with is paid.
 * Where none is left, it places a new one with the form's contact.
 */
internal suspend fun internalPayExistingMockOrder(
    quote: PlaneDemandQuote,
    demand: PlaneDemandInfo,
    selectedPassengers: List<PassengerInfo>,
    repo: PlaneDemandRepository,
    payCenter: PayCenterLauncher,
    total: Double,
    contactName: MutableState<String>,
    contactPhone: MutableState<String>,
    contactEmail: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    existingUnpaidOrder: MutableState<PlaneDemandBuyResult?>,
) {
    val answer = mutableStateOf<PlaneDemandBuyResult?>(null)
    submitPlaneDemandOrder(
        true, quote, demand, selectedPassengers, repo, payCenter, total, contactName, contactPhone, contactEmail,
        isSubmitting, mutableStateOf(null), answer,
    )
    val order = answer.value ?: return
    existingUnpaidOrder.value = order
    payCenter.show(order.orderNo, order.totalAmount.takeIf { it > 0.0 } ?: total, "demand", order.orderNo)
}

/**
 * The first message that stops the order, or null: passengers with the trip's certificate, as many
 * of each type (at departure) as the demand asked for, and a contact name and phone (and email
 * abroad).
 */
internal fun validateDemandPassengers(
    demand: PlaneDemandInfo,
    selectedPassengers: List<PassengerInfo>,
    contactName: String,
    contactPhone: String,
    contactEmail: String,
): String? {
    val intl = demand.isInternational == 1
    if (selectedPassengers.isEmpty()) return "请选择乘机人"
    selectedPassengers.firstOrNull { !it.canSelectOrderPassenger(intl) }?.let {
        return "请补充${it.name}的${if (intl) "护照" else "身份证"}"
    }
    val departDate = parseDemandDate(demand.departDate)
    val types = selectedPassengers.groupingBy { planeDemandPassengerTypeAtDeparture(it, departDate, intl) }.eachCount()
    if ((types["ADULT"] ?: 0) != demand.adultCount || (types["CHILD"] ?: 0) != demand.childCount || (types["INFANT"] ?: 0) != demand.infantCount) {
        return "乘机人需为${demand.passengerText}"
    }
    if (contactName.isBlank()) return "请输入联系人姓名"
    if (contactPhone.isBlank()) return "请输入联系人手机号"
    if (intl && contactEmail.isBlank()) return "请输入联系人邮箱"
    return null
}

/** The demand's date ("yyyy-MM-dd", time ignored), or null when it does not parse. */
internal fun parseDemandDate(value: String): LocalDate? = runCatching { LocalDate.parse(value.take(10)) }.getOrNull()

/**
 * ADULT from 12 years, CHILD from 2, INFANT below, at the departure date (today when it is unknown).
 * A domestic passenger without a birthday has it read from the 18-digit ID card; an unknown
 * birthday counts as an adult.
 */
internal fun planeDemandPassengerTypeAtDeparture(p: PassengerInfo, departDate: LocalDate?, international: Boolean): String {
    val birthday = parseDemandDate(p.birthday)
        ?: p.idCard.takeIf { !international && it.length == 18 }?.let {
            runCatching { LocalDate.parse(it.substring(6, 14), DateTimeFormatter.BASIC_ISO_DATE) }.getOrNull()
        }
        ?: return "ADULT"
    val age = Period.between(birthday, departDate ?: LocalDate.now()).years
    return when {
        age >= 12 -> "ADULT"
        age >= 2 -> "CHILD"
        else -> "INFANT"
    }
}
