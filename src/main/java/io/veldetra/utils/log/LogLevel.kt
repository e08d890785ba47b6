/*
 * Log levels ordered by their android.util.Log priority, VERBOSE lowest, ERROR highest.
 */
package io.veldetra.utils.log

import android.util.Log

/**
 * The levels an app can set, each with the android.util.Log priority that VeldetraLog compares.
 */
enum class LogLevel(val androidLogLevel: Int) {
    VERBOSE(Log.VERBOSE),
    DEBUG(Log.DEBUG),
    INFO(Log.INFO),
    WARN(Log.WARN),
    ERROR(Log.ERROR),
}
