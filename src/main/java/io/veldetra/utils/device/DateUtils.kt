package io.veldetra.utils.device

import android.annotation.SuppressLint

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.TimeZone

object DateUtils {

    fun currentIsoTimestamp(): String {
        return formatCurrentTime(ISO_DATE_FORMAT)
    }

    fun currentTimeMillisString(): String {
        return System.currentTimeMillis().toString() + ""
    }

    fun timeZoneOffsetMinutes(): String {
        val tz = TimeZone.getDefault()
        // getOffset is milliseconds ahead of UTC, so the sign flips: UTC+3:30 gives 12600000 ms,
        // 210 minutes, "-210".
        return (tz.getOffset(Date().time) / 60000 * -1).toString()
    }

    @SuppressLint("SimpleDateFormat")
    fun formatCurrentTime(pattern: String): String {
        val calendar = Calendar.getInstance()
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. It
        // writes UTC, which the ISO pattern's 'Z' states.
        val sdf = SimpleDateFormat(pattern)
        sdf.timeZone = TimeZone.getTimeZone("UTC")
        return sdf.format(calendar.time)
    }

    const val ISO_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'"
}
