package com.cybetra.app

// Stages of an app update.
enum class AppUpdatePhase {
    /**
     * Ordinals follow declaration order; reordering changes comparisons.
     */
    DOWNLOAD,
    VERIFY,
    INSTALL,
}
