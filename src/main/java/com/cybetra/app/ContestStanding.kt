/*
 * Immutable record holding a place, a username and an approved task count.
 */
package com.cybetra.app

data class ContestStanding(val place:Int,val username:String,val approvedTaskCount:Int)
