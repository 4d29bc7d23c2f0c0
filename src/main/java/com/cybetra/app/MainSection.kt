package com.cybetra.app

/**
 * The main shell's sections; ordinals follow declaration order.
 */
internal enum class MainSection {
    HOME,
    EARN,
    TASKS,
    HISTORY,
    WALLET,
    PROFILE,
    REFERRALS,
    CONTESTS
}
