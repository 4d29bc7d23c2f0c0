/*
 * Immutable record pairing a place with an amount in cents; the winner fields may be null.
 */
package com.cybetra.app

data class ContestPrize(val place:Int,val prizeCents:Long,val winnerName:String?,val approvedTaskCount:Int?)
