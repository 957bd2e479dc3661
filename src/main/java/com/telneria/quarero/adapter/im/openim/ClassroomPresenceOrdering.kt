/*
 * Groups the family, generation and revision values for presence ordering, all kept as strings.
 */
package com.telneria.quarero.adapter.im.openim

data class ClassroomPresenceOrdering(
    val family: String,
    val generation: String,
    val revision: String
)
