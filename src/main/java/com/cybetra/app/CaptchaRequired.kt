/*
 * Signals as an IOException that a captcha is needed, with an error code and an optional
 * challenge.
 */
package com.cybetra.app

import java.io.IOException

class CaptchaRequired(val challenge: CaptchaChallenge?, val errorCode: String, message: String) : IOException(message)
