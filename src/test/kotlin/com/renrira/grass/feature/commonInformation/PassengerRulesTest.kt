package com.renrira.grass.feature.commonInformation

import com.renrira.grass.core.design.GrassToast
import com.renrira.grass.feature.commonInformation.passenger.IdentificationDraft
import com.renrira.grass.feature.commonInformation.passenger.normalizeCertificateNumber
import com.renrira.grass.feature.commonInformation.passenger.validate
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PassengerRulesTest {
    private val idCard = IdentificationDraft(1, "11010519491231002X", "")
    private val passport = IdentificationDraft(2, "E1234567", "2030-01-01")

    @Before
    fun noToastLeft() {
        GrassToast.message.value?.let { GrassToast.dismiss(it.id) }
    }

    /** The form's verdict: null when it saves, else the toast it shows. */
    private fun verdict(
        certificates: List<IdentificationDraft> = listOf(idCard),
        name: String = "张三",
        surName: String = "",
        givenNames: String = "",
        email: String = "",
        birthday: String = "1949-12-31",
        agreed: Boolean = true,
    ): String? {
        val saved = validate(certificates, agreed, name, surName, givenNames, email, birthday)
        val shown = GrassToast.message.value?.also { GrassToast.dismiss(it.id) }
        return if (saved) null else shown?.text
    }

    @Test
    fun nameConsentEmailAndEnglishName() {
        assertEquals(null, verdict(surName = "ZHANG", givenNames = "SAN", email = "a@b.cn"))
        assertEquals("请阅读并同意下方授权内容", verdict(agreed = false))
        assertEquals("请输入中文姓名", verdict(name = " "))
        assertEquals("中文姓名最少2个汉字", verdict(name = "张"))
        assertEquals("中文姓名最少2个汉字", verdict(name = "Tom"))
        assertEquals("请输入英文名", verdict(surName = "ZHANG"))
        assertEquals("请输入英文姓", verdict(givenNames = "SAN"))
        assertEquals("邮箱格式错误", verdict(email = "a@"))
    }

    @Test
    fun identificationRules() {
        assertEquals("请至少添加一个证件", verdict(certificates = emptyList()))
        // A wrong check digit, a wrong month and a short number all fail the ID card.
        assertEquals("身份证格式有误", verdict(certificates = listOf(idCard.copy(number = "110105194912310021"))))
        assertEquals("身份证格式有误", verdict(certificates = listOf(idCard.copy(number = "11010519491331002X"))))
        assertEquals("身份证格式有误", verdict(certificates = listOf(idCard.copy(number = "1101051949123100"))))
        assertEquals("生日与身份证生日信息不符", verdict(birthday = "1990-01-01"))
        // A passport needs one or two letters and seven digits, or one letter and eight digits,
        // and an expiry date; an ID card needs none.
        assertEquals(null, verdict(certificates = listOf(idCard, passport)))
        assertEquals(null, verdict(certificates = listOf(passport.copy(number = "E12345678"))))
        assertEquals("护照格式有误", verdict(certificates = listOf(passport.copy(number = "E123456"))))
        assertEquals("请选择护照有效期", verdict(certificates = listOf(passport.copy(expirationDate = ""))))
        // The keyboard keeps digits and X for ID cards (18 at most) and letters and digits for
        // passports (9 at most), upper-cased.
        assertEquals("11010519491231002X", normalizeCertificateNumber(1, "110105-19491231002x9"))
        assertEquals("E12345678", normalizeCertificateNumber(2, "e1234567-89"))
    }
}
