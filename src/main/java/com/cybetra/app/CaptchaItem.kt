/*
 * Describes one captcha item: its id, label, symbol, rim, their labels and an integer value.
 */
package com.cybetra.app

data class CaptchaItem(
    val id: String,
    val label: String,
    val symbol: String,
    val symbolLabel: String,
    val rim: String,
    val rimLabel: String,
    val value: Int
)
