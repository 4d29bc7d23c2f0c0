package com.cybetra.app

/**
 * Private, so usable only within this file; ordinals follow declaration order.
 */
private enum class MainSection {
    HOME,
    EARN,
    TASKS,
    HISTORY,
    WALLET,
    PROFILE,
    REFERRALS,
    CONTESTS
}
