/*
 * Turns raw numbers into short display text: seconds and bytes get a unit picked by size, doubles
 * get fixed decimals, and digit strings get grouping separators.
 */
package utils

import kotlin.math.roundToLong

fun SecondsToString(s : Long): String {
    // Ranges are checked top-down, so 7200 falls in 3601..86400 and rint prints "2.0" before the
    // hour word.
    return when(s) {
        in 86401..Long.MAX_VALUE  -> "${Math.rint(s / 86400.toDouble())} روز"
        in 3601..86400  -> "${Math.rint(s / 3600.toDouble())} ساعت"
        in 61..3600  -> "${Math.rint(s / 60.toDouble())} دقیقه"
        else -> "$s ثانیه"
    }

}

fun BytesToString(b : Long) : String
{
    // 1536 bytes lands in the kB range and toString(2) prints "1.50 kB".
    return when(b.toDouble())
    {
        in 1073741824.00..Double.MAX_VALUE -> "${(b.toDouble() / 1073741824.00).toString(2)} GB"
        in 1048576.00..1073741823.00 -> "${(b.toDouble() / 1048576.00).toString(2)} MB"
        in 1024.00..1048575.00 -> "${(b.toDouble() / 1024.00).toString(2)} kB"
        else -> "${b.toDouble()} B"
    }
}

fun Double.toString(numOfDec : Int) : String
{
    val factor = Math.pow(10.00, numOfDec.toDouble()).toFloat()

    // Round once on the scaled value so a carry reaches the integer part, and keep leading zeros of the fraction
    val scaled = (this * factor).roundToLong()
    return (scaled / factor.toLong()).toString() + "." + (scaled % factor.toLong()).toString().padStart(numOfDec, '0')
}

fun String.formatWithSeparator(separator: Char): String {
    // Reversing first groups digits from the right, so "1234567" with ',' becomes "1,234,567".
    return reversed()
        .chunked(3)
        .joinToString(separator.toString())
        .reversed()
}

/**
 * An empty string returns true.
 */
fun String.isNumber() = all {
    it in '0'..'9'
}
