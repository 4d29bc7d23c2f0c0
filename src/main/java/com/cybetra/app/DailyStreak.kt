/*
 * Immutable streak state holding a reward in micros, claim flags and a list of per-day entries.
 */
package com.cybetra.app

data class DailyStreak(val day:Int,val actionsDone:Int,val actionsRequired:Int,val rewardMicros:Long,val claimable:Boolean,val claimedToday:Boolean,val streakCount:Int,val days:List<DailyStreakDay>)
