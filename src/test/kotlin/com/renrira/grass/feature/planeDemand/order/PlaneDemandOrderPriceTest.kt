/*
 * Checks how a demand order prices its selected passengers and what the order form requires before
 * it is placed. Each passenger is classed as adult, child or infant by age on the departure date.
 * The birthday is used when present, and the ID card number otherwise. Validation checks passenger
 * choice, certificates, the counts the demand asks for and the contact details, and reports one
 * message at a time.
 */
package com.renrira.grass.feature.planeDemand.order

import com.renrira.grass.domain.common.IdentificationInfo
import com.renrira.grass.domain.common.PassengerInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandInfo
import com.renrira.grass.domain.planeDemand.PlaneDemandQuote
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class PlaneDemandOrderPriceTest {
    /**
     * Every passenger has one identification, of type 1, which carries the card number used when
     * the birthday is blank.
     */
    private fun passenger(id: Int, birthday: String, idCard: String) =
        PassengerInfo(id = id, name = "乘客$id", birthday = birthday, identifications = listOf(IdentificationInfo(1, idCard)))

    /**
     * The infant fare has no tax or fees, so an infant adds just its 120.
     */
    private val quote = PlaneDemandQuote(
        adultPriceAmount = 1200.0, adultTax = 50.0,
        childPrice = 600.0, childAirportFee = 20.0, childFuelFee = 10.0,
        infantPrice = 120.0,
    )
    private val demand = PlaneDemandInfo(departDate = "2030-05-01", adultCount = 2, childCount = 1, infantCount = 1)
    private val passengers = listOf(
        passenger(1, "1990-01-01", "110101199001011234"),
        // turns 12 the day before departure: priced as an adult, though a child today
        passenger(2, "2018-04-30", "110101201804301234"),
        // no birthday: the ID card dates a domestic passenger (born 2025-06-01, a child at departure)
        passenger(3, "", "110101202506011234"),
        passenger(4, "2029-06-01", "110101202906011234"),
    )

    @Test
    fun totalIsEachPassengersFareTaxAndFeesByTheirTypeAtDeparture() {
        // Items are grouped by the type each passenger has on the departure date: two adults, one
        // child and one infant.
        val items = selectedPriceItems(quote, demand, passengers)
        assertEquals(listOf("成人" to 2, "儿童" to 1, "婴儿" to 1), items.map { it.title to it.count })
        // 2 × (1200 + 50) + (600 + 20 + 10) + 120
        assertEquals(3250.0, selectedPriceTotal(items), 0.001)
        // No passengers gives a total of exactly 0.
        assertEquals(0.0, selectedPriceTotal(selectedPriceItems(quote, demand, emptyList())), 0.0)
    }

    @Test
    fun orderNeedsTheDemandsPassengersWithCertificatesAndAContact() {
        // Null means the selection and the contact are acceptable.
        assertNull(validateDemandPassengers(demand, passengers, "李四", "13900000000", ""))
        assertEquals("请选择乘机人", validateDemandPassengers(demand, emptyList(), "李四", "13900000000", ""))
        // Dropping one adult breaks the 2/1/1 count the demand asks for, and the message states
        // the required counts.
        assertEquals("乘机人需为2成人 1儿童 1婴儿", validateDemandPassengers(demand, passengers.drop(1), "李四", "13900000000", ""))
        // One passenger against a 2/1/1 demand still gets the passport message, so the certificate
        // check runs before the count check.
        assertEquals("请补充乘客1的护照", validateDemandPassengers(demand.copy(isInternational = 1), listOf(passengers[0]), "李四", "13900000000", "a@b.c"))
        // A phone number made only of spaces counts as missing.
        assertEquals("请输入联系人手机号", validateDemandPassengers(demand, passengers, "李四", " ", ""))
        // An identification of type 2 passes the passport check, so for an international order the
        // email is what is missing next.
        assertEquals("请输入联系人邮箱", validateDemandPassengers(demand.copy(isInternational = 1, adultCount = 1, childCount = 0, infantCount = 0),
            listOf(passengers[0].copy(identifications = listOf(IdentificationInfo(2, "E12345678")))), "李四", "13900000000", ""))
    }
}
