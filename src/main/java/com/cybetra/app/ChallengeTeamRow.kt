/*
 * Immutable team summary holding counts; memberLimit is the only field that may be null.
 */
package com.cybetra.app

data class ChallengeTeamRow(val id:Long,val name:String,val description:String,val joinMode:String,val members:Int,val memberLimit:Int?,val approved:Int,val pending:Int)
