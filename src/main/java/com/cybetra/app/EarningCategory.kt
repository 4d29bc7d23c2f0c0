/*
 * Immutable category record whose data class form gives value equality, copy and destructuring.
 */
package com.cybetra.app

data class EarningCategory(
    val id: Long,
    val code: String,
    val name: String,
    val sortOrder: Int,
)
