package com.cybetra.app

import androidx.compose.runtime.Composable

// The Home section (summary, bonuses, notifications, banner); SarApp's MainShell shows it.
@Composable
internal fun HomeSection() {
}
