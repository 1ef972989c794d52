/*
 * Time helpers working in the device's default time zone: a fixed-pattern timestamp formatter and
 * a local-midnight calculator.
 */
package app.cloudphone.support

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

object DateUtil {
    const val TAG = "SDKCloudPhone"

    fun formatTimestamp(millis: Long): String? =
        SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(Date(millis))

    /** Local midnight of the day that holds [millis]. */
    fun startOfDayMillis(millis: Long): Long {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = millis
        // Clearing all four fields keeps the date, e.g. 14:30:15.250 becomes 00:00:00.000 that
        // day.
        calendar[Calendar.HOUR_OF_DAY] = 0
        calendar[Calendar.MINUTE] = 0
        calendar[Calendar.SECOND] = 0
        calendar[Calendar.MILLISECOND] = 0
        return calendar.timeInMillis
    }
}
