package com.renrira.grass.feature.commonInformation.voucher

/** 说明类型 */
private enum class VoucherExplanation { Category, TaxNumber }
