package utils

import java.text.SimpleDateFormat
import java.util.Date

/**
 * Parses a yyyy-MM-dd date, such as the date part of an ISO-8601 timestamp.
 */
fun getDateFromString(date: String): Date {
    return SimpleDateFormat("yyyy-MM-dd").parse(date)
}
