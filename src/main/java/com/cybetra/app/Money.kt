package com.cybetra.app

import java.math.BigDecimal
import java.util.Locale
import org.json.JSONObject

// Reads an amount as micros (1 USD = 1 000 000). A "..._cents" key is read as cents × 10 000,
// unless its sibling "..._micros" key is present and not null, which is then read as it is.
// A value of an extension function type, so both json.getMoneyMicros(key) and
// getMoneyMicros(json, key) call it. A missing amount throws JSONException.
val getMoneyMicros: JSONObject.(String) -> Long = { key ->
    val microsKey = key.removeSuffix("_cents") + "_micros"
    if (has(microsKey) && !isNull(microsKey)) {
        getLong(microsKey)
    } else {
        Math.round(getDouble(key) * 10_000)
    }
}

// Dollars with at least two decimals; finer amounts keep their digits, e.g. 1 500 000 gives
// "$1.50" and 12 345 gives "$0.012345".
fun formatUsdMicros(micros: Long): String {
    val dollars = BigDecimal.valueOf(micros, 6).abs().stripTrailingZeros()
    val amount = dollars.setScale(maxOf(2, dollars.scale())).toPlainString()
    return if (micros < 0) "-\$$amount" else "\$$amount"
}

// Up to two decimals without trailing zeros, e.g. 3.0 gives "3" and 2.5 gives "2.5".
fun formatCareerPoints(points: Double): String =
    String.format(Locale.US, "%.2f", points).trimEnd('0').trimEnd('.')
