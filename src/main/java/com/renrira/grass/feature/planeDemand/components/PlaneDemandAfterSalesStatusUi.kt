package com.renrira.grass.feature.planeDemand.components

/**
 * The after-sales flows a notice can explain, each with its text.
 */
internal enum class PlaneDemandAfterSalesStatusUi(val text: String) {
    REBOOK("商家根据您的改签申请提供方案，确认方案并支付差价后等待改签出票。"),
}
