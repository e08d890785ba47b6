/*
 * Keeps a capped SQLite queue of pending requests, where each row holds text columns plus an
 * integer id that SQLite assigns on insert. Callers add rows with enqueue, read one row by request
 * id or every row as JSON, and delete by request id. Calling trimQueue drops one row once the
 * count reaches DB_MAX_ROW. Each method takes a fresh database handle from the helper and catches
 * every Throwable, reporting it through VeldetraLog and returning a fallback instead of
 * rethrowing, so a listener callback fires only when the preceding database work did not throw.
 */
package io.veldetra.callback.listener

import android.content.ContentValues
import android.database.Cursor
import android.database.DatabaseUtils
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import io.veldetra.utils.AppInfo
import io.veldetra.utils.log.VeldetraLog
import org.json.JSONArray
import org.json.JSONObject

/**
 * The helper reads AppInfo.instance.appContext while the object is being built, so that context
 * must be set before any instance is created.
 */
internal class RequestQueueDatabase : SQLiteOpenHelper(AppInfo.instance.appContext, DATABASE_NAME, null, DATABASE_VERSION) {

        /**
         * Removes the first row that an unordered full-table query returns, matching on the
         * integer id; on an empty table moveToFirst is false and nothing is deleted.
         */
        private fun deleteOldest() {
            var cursor: Cursor? = null
            try {
                val sqLiteDatabase = this.writableDatabase
                cursor = sqLiteDatabase.query(TABLE_REQUESTS_QUEUE, null, null, null, null, null, null)
                if (cursor.moveToFirst()) {
                    // The integer id is read as a string so it can be bound as a selection
                    // argument.
                    val requestId = cursor.getString(cursor.getColumnIndex(KEY_ID))
                    sqLiteDatabase.delete(TABLE_REQUESTS_QUEUE, KEY_ID + "=?", arrayOf(requestId))
                }
                cursor?.close()

            } catch (t: Throwable) {
                VeldetraLog.reportException(TAG, t.message.toString(), t)
                // The cursor is closed on both the normal and the exception path, because the try
                // block may fail before reaching the close above.
                cursor?.close()
            }

        }

        override fun onCreate(db: SQLiteDatabase) {
            // KEY_ID as INTEGER PRIMARY KEY aliases SQLite's rowid, so it is filled in
            // automatically when an insert omits it; requestId carries no uniqueness constraint,
            // so the same request id can be stored more than once.
            val createRequestQueueTable = "CREATE TABLE " + TABLE_REQUESTS_QUEUE + " (" + KEY_ID +
                    " INTEGER PRIMARY KEY UNIQUE," + KEY_PARAMS + " TEXT," + KEY_REQUEST_TYPE + " TEXT," +
                    KEY_TYPE + " TEXT," + KEY_REQUEST_ID + " TEXT," +


                    KEY_REGISTER_DATE + " TEXT)"

            db.execSQL(createRequestQueueTable)
            VeldetraLog.debug(TAG, "Database tables created.")
        }

        /**
         * to change database version, the existing table is dropped first
         */
        override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
            // Every queued row is discarded on a version change; nothing is migrated.
            db.execSQL("DROP TABLE IF EXISTS $TABLE_REQUESTS_QUEUE")
            onCreate(db)
        }

        /**
         * push in a new request
         *
         * @param params request params
         * @param requestType request type
         * @param type type of the request
         * @param requestId ID of queue
         * @param registerDate registered time for request
         */
        fun enqueue(
            params: String, requestType: String, type: String, requestId: String,
            registerDate: String, openListener: MessageListener?
        ) {
            try {

                // KEY_ID is deliberately left out so SQLite assigns it.
                val values = ContentValues()
                values.put(KEY_PARAMS, params)
                values.put(KEY_REQUEST_TYPE, requestType)
                values.put(KEY_TYPE, type)
                values.put(KEY_REQUEST_ID, requestId)
                values.put(KEY_REGISTER_DATE, registerDate)
                // The row id returned by insert is not used; the log lines and the listener run
                // whenever the call returns without throwing.
                writableDatabase.insert(TABLE_REQUESTS_QUEUE, null, values)
                VeldetraLog.debug(
                    TAG, "New queue info: No." + requestId + " , params: " + params
                            + ", request type:" + requestType + " , type: " + type + " , request id: " + requestId
                            + " , registered time:" + registerDate
                )

                VeldetraLog.debug(TAG, "New queue inserted into SQLite: No.$requestId")

                // The listener is handed back the caller's requestId, not the generated integer
                // id.
                openListener?.let {
                    it.onMessage(requestId)
                }

            } catch (t: Throwable) {
                VeldetraLog.reportException(TAG, t.message.toString(), t)
            }

        }

        /**
         * Remove request from SQLite database
         * @param requestId the selected request id
         */
        fun removeRequest(requestId: String, openListener: MessageListener?) {
            try {

                val sqLiteDatabase = this.writableDatabase
                // Deletes every row with this request id, since duplicates are allowed; matching
                // zero rows is not an error, and the listener still fires.
                sqLiteDatabase.delete(
                    TABLE_REQUESTS_QUEUE, KEY_REQUEST_ID + "=?",
                    arrayOf("$requestId")
                )
                VeldetraLog.debug(TAG, "Queue No.$requestId has been removed.")
                openListener?.let {
                    it.onMessage(requestId)
                }

            } catch (t: Throwable) {
                VeldetraLog.reportException(TAG, t.message.toString(), t)
            }

        }

        fun getQueueSize(): Long {
            try {

                val sqLiteDatabase = this.readableDatabase
                // queryNumEntries counts the rows with COUNT(*); if it throws, 0 is returned,
                // which makes trimQueue delete nothing.
                val sqliteSize = DatabaseUtils.queryNumEntries(sqLiteDatabase, TABLE_REQUESTS_QUEUE)
                VeldetraLog.debug(TAG, "SQLite size is: $sqliteSize")
                return sqliteSize

            } catch (t: Throwable) {
                VeldetraLog.reportException(TAG, t.message.toString(), t)
                return 0
            }
        }

        /**
         * get the request with the given request id from SQLite DB, it will not remove the request
         * after retrieving.
         * @return the request as a JSON string, or an empty string on failure
         */
        fun getRequest(requestId: String): String {
            var cursor: Cursor? = null
            try {
                val sqliteDatabase = this.readableDatabase

                val requestJson = JSONObject()
                cursor = sqliteDatabase.rawQuery(
                    "SELECT  * FROM $TABLE_REQUESTS_QUEUE WHERE $KEY_REQUEST_ID=?",
                    arrayOf(requestId)
                )
                cursor!!.moveToFirst()

                // Only the first matching row is read, and requestId itself is not copied into the
                // JSON; when nothing matches the object stays empty, so the method returns "{}"
                // rather than "".
                if (cursor != null && cursor.moveToFirst()) {
                    requestJson.put(KEY_ID, cursor.getString(cursor.getColumnIndex(KEY_ID)))
                    requestJson.put(KEY_PARAMS, cursor.getString(cursor.getColumnIndex(KEY_PARAMS)))
                    requestJson.put(
                        KEY_REQUEST_TYPE,
                        cursor.getString(cursor.getColumnIndex(KEY_REQUEST_TYPE))
                    )
                    requestJson.put(KEY_TYPE, cursor.getString(cursor.getColumnIndex(KEY_TYPE)))

                    requestJson.put(
                        KEY_REGISTER_DATE,
                        cursor.getString(cursor.getColumnIndex(KEY_REGISTER_DATE))
                    )
                }

                VeldetraLog.debug(TAG, "Fetching from Sqlite: $requestJson")
                cursor?.close()

                // Concatenating with "" turns the JSONObject into its JSON text.
                return "" + requestJson
            } catch (t: Throwable) {
                VeldetraLog.reportException(TAG, t.message.toString(), t)
                cursor?.close()
                return ""
            }

        }

        /**
         * get all the queued request from SQLite DB, it will not remove the requests
         * after retrieving.
         * @return all queued requests, or null on failure
         */

        fun getAllRequests(openListener: MessageListener?): JSONArray? {
            var cursor: Cursor? = null
            val SELECT_QUERY = "SELECT  * FROM $TABLE_REQUESTS_QUEUE"
            try {
                val requestsArray = JSONArray()
                val sqliteDatabase = this.readableDatabase
                cursor = sqliteDatabase.rawQuery(SELECT_QUERY, null)
                // Each row becomes one JSONObject with the same five keys as getRequest; an empty
                // table yields an empty array, while null is returned only after an exception.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        val requestJson = JSONObject()
                        requestJson.put(KEY_ID, cursor.getString(cursor.getColumnIndex(KEY_ID)))
                        requestJson.put(
                            KEY_PARAMS,
                            cursor.getString(cursor.getColumnIndex(KEY_PARAMS))
                        )
                        requestJson.put(
                            KEY_REQUEST_TYPE,
                            cursor.getString(cursor.getColumnIndex(KEY_REQUEST_TYPE))
                        )
                        requestJson.put(KEY_TYPE, cursor.getString(cursor.getColumnIndex(KEY_TYPE)))

                        requestJson.put(
                            KEY_REGISTER_DATE,
                            cursor.getString(cursor.getColumnIndex(KEY_REGISTER_DATE))
                        )

                        requestsArray.put(requestJson)
                        VeldetraLog.debug(TAG, requestJson.toString())


                    } while (cursor.moveToNext())
                }

                openListener?.let {
                    // The listener always receives "0", whatever the row count, once the read has
                    // succeeded.
                    it.onMessage("0")
                }

                cursor?.close()
                return requestsArray
            } catch (t: Throwable) {
                VeldetraLog.reportException(TAG, t.message.toString(), t)
                cursor?.close()
                return null
            }

        }

        /**
         * will delete the oldest queue request if maximum row is reached.
         */
        fun trimQueue() {
            // Example: with 30 rows, 30 >= 30 triggers one deletion and leaves 29; with 31 rows
            // only one row is removed, leaving 30. A single call never deletes more than one row.
            if (getQueueSize() >= DB_MAX_ROW) {
                deleteOldest()
            }
        }

        companion object {
            private val TAG = RequestQueueDatabase::class.java.name

            private const val DATABASE_VERSION = 1

            /**
             * Public row cap that trimQueue compares against.
             */
            const val DB_MAX_ROW = 30

            private const val DATABASE_NAME = "VeldetraQueue_db"

            private const val TABLE_REQUESTS_QUEUE = "requestsQueue"
            /**
             * These column names double as the JSON keys produced by getRequest and
             * getAllRequests.
             */
            const val KEY_ID = "id"
            const val KEY_PARAMS = "params"
            const val KEY_REQUEST_TYPE = "requestType"
            const val KEY_TYPE = "type"
            const val KEY_REQUEST_ID = "requestId"
            const val KEY_REGISTER_DATE = "registerDate"


        }
    }
