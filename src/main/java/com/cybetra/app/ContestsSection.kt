package com.cybetra.app

import androidx.compose.runtime.Composable

// The Contests section (contests and team challenges); SarApp's MainShell shows it.
@Composable
internal fun ContestsSection() {
}
