/*
 * Formats a byte count with two decimals in B, KB, MB or GB, using powers of 1000; the unit is
 * chosen from fileSize, while the receiver is the number that gets divided and printed.
 */
package ftp

import java.util.Locale

const val BYTE = 1
const val KILOBYTE = 1000
const val MEGABYTE = 1000000
const val GIGABYTE = 1000000000

/**
 * Picks the unit from [fileSize] and formats the receiver in that unit.
 */
fun Long.toReadableBytes(fileSize: Long): String {


    // Integer division with a strict > 1 picks a unit only when fileSize is at least twice it:
    // 1999 / 1000 = 1, so 1999 falls through to bytes, while 2500 gives KB and prints "2.50 KB".
    return when {
        fileSize / GIGABYTE > 1 ->
            String.format(
                Locale.US,
                "%.2f GB",
                this.toFloat() / GIGABYTE
            )

        fileSize / MEGABYTE > 1 ->
            String.format(
                Locale.US,
                "%.2f MB",
                this.toFloat() / MEGABYTE
            )

        fileSize / KILOBYTE > 1 ->
            String.format(
                Locale.US,
                "%.2f KB",
                this.toFloat() / KILOBYTE
            )

        else -> String.format(Locale.US, "%.2f B", this.toFloat() / BYTE)
    }

}
