package com.renrira.grass.feature.commonInformation.voucher

/** Hints above and below the voucher list. */
internal object VoucherListStrings {
    const val OpeningHint = "添加常用报销凭证后，申请开票时可直接选择"
    const val BottomHint = "点击报销凭证可编辑或删除"
}
