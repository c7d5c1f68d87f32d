/*
 * An immutable note record in which only title is required and date defaults to the moment of
 * construction.
 */
package models

import java.time.Instant
import java.util.Date

data class UpdateNote(
    val title: String,
    val subtitle: String = "",
    val date: Date = Date.from(Instant.now()),
    val updates: List<String> = listOf()
)
