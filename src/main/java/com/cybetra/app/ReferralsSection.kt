package com.cybetra.app

import androidx.compose.runtime.Composable

// The Referrals section (code, link, levels, contests); SarApp's MainShell shows it.
@Composable
internal fun ReferralsSection() {
}
