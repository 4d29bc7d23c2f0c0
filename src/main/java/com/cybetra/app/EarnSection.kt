package com.cybetra.app

import androidx.compose.runtime.Composable

// The Earn section (earning categories and their parts); SarApp's MainShell shows it.
@Composable
internal fun EarnSection() {
}
