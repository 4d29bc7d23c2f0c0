/*
 * An IOException carrying a challenge token, with a fixed message about extra sign-in
 * verification.
 */
package com.cybetra.app

import java.io.IOException

internal class LoginChallengeRequired(val challengeToken: String) : IOException("Additional sign-in verification is required")
