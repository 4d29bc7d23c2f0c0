package com.cybetra.app

import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource

// The Contests section (contests and team challenges); SarApp's MainShell shows it. It opens on the
// contests, whose Back leaves for Earn; the team challenges open from here and their Back returns.
@Composable
internal fun ContestsSection(api: AuthApi, accessToken: String?, languageCode: String, onBack: () -> Unit) {
    var teamChallenges by remember { mutableStateOf(false) }
    if (teamChallenges && accessToken != null) {
        TeamChallengesScreen(api, accessToken, onBack = { teamChallenges = false })
    } else {
        OutlinedButton(onClick = { teamChallenges = true }) { Text(stringResource(R.string.challenges_team)) }
        AdministrationContestsScreen(api, accessToken, languageCode, onBack)
    }
}
