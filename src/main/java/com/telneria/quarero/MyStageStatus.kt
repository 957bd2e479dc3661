package com.telneria.quarero

/** 观察本端台上/台下与举手状态。 */
data class MyStageStatus(
    val onStage: Boolean,
    val handRaised: Boolean? = null,
)
