/*
 * Immutable value holder for one team page, with its scalar fields, its member and invite lists,
 * and an incomingId that may be null.
 */
package com.cybetra.app

data class ChallengeTeamPage(val id:Long,val name:String,val description:String,val challengeId:Long,val challengeTitle:String,val goal:Int,val approved:Int,val rank:Int,val joinMode:String,val canManage:Boolean,val members:List<ChallengeMember>,val invites:List<ChallengeInvite>,val incomingId:Long?)
