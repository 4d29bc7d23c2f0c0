/*
 * Immutable per-day entry holding its reward in micros and flags for current and done.
 */
package com.cybetra.app

data class DailyStreakDay(val day:Int,val rewardMicros:Long,val current:Boolean,val done:Boolean)
