/*
 * Sends tagged messages to logcat and also appends them to a per-process file in a hidden
 * directory on external storage. Each logging method compares the current level's androidLogLevel
 * against an Android priority, writes to logcat, then calls appendToFile. The storage state is
 * read once in init and reused by every later write. setLevel has no effect while
 * setLevelLocked(true) is in force, so the lock must come after setting the level to keep.
 */
package io.veldetra.utils.log

import android.os.Environment
import android.os.Process
import android.util.Log

import io.veldetra.utils.AppInfo

import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date

import kotlin.jvm.JvmStatic

object VeldetraLog {
    private var sdCardWritable = false
    /**
     * Set only in init, so a storage mount or unmount after first access is not seen by
     * appendToFile.
     */
    private var storageState: String? = null
    private val pid = Process.myPid().toString()
    private val TAG = VeldetraLog::class.java.name
    /**
     * Lazy so AppInfo is first read on the first file write; with pid 1234 the file is
     * "<packageName>_1234.log", one per process.
     */
    private val filePrefix: String by lazy { AppInfo.instance.packageName + "_" + pid }

    @JvmStatic
    fun reportException(tag: String, message: String, e: Throwable?) {
        if (level.androidLogLevel <= Log.DEBUG && "release".contains("debug")) {
            Log.e(tag, "(VELDETRA): $message", e)
            appendToFile(tag, "ERROR $message")
        }
    }

    private fun appendToFile(tag: String, message: String) {
        if (storageState == Environment.MEDIA_MOUNTED) {
            sdCardWritable = true
        } else if (storageState == Environment.MEDIA_MOUNTED_READ_ONLY) {
            // We can only read the media
            sdCardWritable = false
        } else {
            // Something else is wrong; it may be one of many other states
            sdCardWritable = false
        }
        // Paths are rebuilt from the external storage root on each call, and mkdirs runs only when
        // the directory is missing.
        val logDirectory = File(Environment.getExternalStorageDirectory().toString() + "/.adp")
        if (storageState == Environment.MEDIA_MOUNTED) {
            if (!logDirectory.exists()) {
                logDirectory.mkdirs()
            }
            val log = File(Environment.getExternalStorageDirectory().toString() + "/.adp/" + filePrefix + ".log")
            if (!log.exists()) {
                // If creation throws, the append below is still tried and its own failure is
                // caught as well.
                try {
                    log.createNewFile()
                } catch (e: Exception) {
                }
            }
            try { // true opens the file in append mode; use closes it on a failed write too
                BufferedWriter(FileWriter(log, true)).use { buf ->
                    val sdf = SimpleDateFormat.getDateTimeInstance()
                    val datetime = sdf.format(Date())
                    // The explicit \r\n plus newLine leaves a blank line between entries; the
                    // timestamp uses the default locale's date-time format.
                    buf.write("$datetime [$tag]: $message \r\n")
                    buf.newLine()
                    buf.flush()
                }
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Defaults to INFO; a method logs only when this level's androidLogLevel is at or below the
     * Android priority that method checks.
     */
    private var level: LogLevel = LogLevel.INFO
    fun setLevel(level: LogLevel) {
        // While locked, the call returns without changing the level until setLevelLocked(false) is
        // called.
        if (levelLocked) return
        VeldetraLog.level = level
    }

    private var levelLocked = false
    fun setLevelLocked(levelLocked: Boolean) {
        this.levelLocked = levelLocked
    }

    fun debug(tag: String, message: String) {
        if (level.androidLogLevel <= Log.DEBUG && "release".contains("debug")) {
            Log.d(tag, "(VELDETRA): $message")
            appendToFile(tag, "(VELDETRA): $message")
        }
    }

    fun error(tag: String, message: String) {
        if (level.androidLogLevel <= Log.DEBUG && "release".contains("debug")) {
            Log.e(tag, "(VELDETRA): $message")
            appendToFile(tag, "ERROR $message")
        }
    }

    fun debugUnchecked(tag: String, message: String) {
        if (level.androidLogLevel <= Log.DEBUG) {
            Log.d(tag, "(VELDETRA): $message")
            appendToFile(tag, "(VELDETRA): $message")
        }
    }

    /**
     * Logcat gets the bare message, while the file line carries the "(VELDETRA): " prefix.
     */
    fun info(tag: String, message: String) {
        if (level.androidLogLevel <= Log.INFO) {
            Log.i(tag, "$message")
            appendToFile(tag, "(VELDETRA): $message")
        }
    }

    fun verbose(tag: String, message: String) {
        if (level.androidLogLevel <= Log.VERBOSE) {
            Log.v(tag, "$message")
            appendToFile(tag, "(VELDETRA): $message")
        }
    }

    /**
     * Checks against Log.ERROR, the highest priority any method here uses, so this logs under the
     * most levels.
     */
    fun errorUnchecked(tag: String, message: String) {
        if (level.androidLogLevel <= Log.ERROR) {
            Log.e(tag, "(VELDETRA): $message")
            appendToFile(tag, "ERROR $message")
        }
    }

    fun errorWithThrowable(tag: String, message: String, throwable: Throwable?) {
        if (level.androidLogLevel <= Log.ERROR) {
            // The throwable reaches logcat only; the file line holds just the message, with no
            // stack trace.
            Log.e(tag, "(VELDETRA): $message", throwable)
            appendToFile(tag, "ERROR $message")
        }
    }

    /**
     * Runs on first access to VeldetraLog.
     */
    init {
        // Runs before any method body, so every appendToFile call sees a state set here.
        storageState = Environment.getExternalStorageState()
    }
}
