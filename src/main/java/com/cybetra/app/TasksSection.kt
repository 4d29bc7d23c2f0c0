package com.cybetra.app

import androidx.compose.runtime.Composable

// The Tasks section (task catalog and the task at work); SarApp's MainShell shows it.
@Composable
internal fun TasksSection() {
}
