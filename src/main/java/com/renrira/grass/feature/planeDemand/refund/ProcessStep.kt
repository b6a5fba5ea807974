package com.renrira.grass.feature.planeDemand.refund

/**
 * 处理进度中的一个步骤.
 */
data class ProcessStep(val stepLabel: String, val stepDesc: String, val stepStatus: Int)
