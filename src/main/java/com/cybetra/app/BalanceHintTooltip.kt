/*
 * Opens the given Material 3 tooltip by calling its suspending show from a coroutine.
 */
package com.cybetra.app

import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.TooltipState

@OptIn(ExperimentalMaterial3Api::class)
internal suspend fun showBalanceHintTooltip(tooltipState: TooltipState) {
    tooltipState.show()
}
