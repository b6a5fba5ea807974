package com.renrira.grass.feature.commonInformation.voucher

/** 说明类型 */
internal enum class VoucherExplanation { Category, TaxNumber }
