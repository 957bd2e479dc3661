/*
 * Describes a courseware item; id, name and status are required, progress defaults to 0, and the
 * rest are nullable.
 */
package com.telneria.quarero

data class Courseware(
    val id: String,
    val name: String,
    val originalName: String? = null,
    val format: String? = null,
    val status: String,
    val progress: Int = 0,
    val sizeBytes: Long? = null,
    val errorMessage: String? = null,
    val wbCoursewareId: String? = null
)
