package com.cybetra.app

import androidx.compose.material3.TooltipState

internal suspend fun showBalanceHintTooltip(tooltipState: TooltipState) {
    // show() suspends, so this must be called from a coroutine.
    tooltipState.show()
}
