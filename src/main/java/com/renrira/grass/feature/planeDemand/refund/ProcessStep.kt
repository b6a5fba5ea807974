package com.renrira.grass.feature.planeDemand.refund

/**
 * 处理进度中的一个步骤.
 */
private data class ProcessStep(val title: String, val desc: String, val state: Int)
