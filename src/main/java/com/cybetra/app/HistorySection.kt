package com.cybetra.app

import androidx.compose.runtime.Composable

// The History section (task history and appeals); SarApp's MainShell shows it.
@Composable
internal fun HistorySection() {
}
