package hu.rallazo.gormatrix1.db.sqlite

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.provider.BaseColumns
import hu.rallazo.gormatrix1.model.Task

class TodoListDBHelper(context: Context) : SQLiteOpenHelper(context, "todo_list_db", null, 3) {
    /**
     * The key column is named _id so the BaseColumns._ID selections below match it; AUTOINCREMENT
     * stops ids of deleted rows from being handed out again.
     */
    private val SQL_CREATE_ENTRIES =
        "CREATE TABLE todo_list_item (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "task_name TEXT, " +
                "task_details TEXT, " +
                "task_date TEXT, " +
                "task_path TEXT, " +
                "task_map TEXT, " +
                "task_deadline TEXT, " +
                "task_hardness INTEGER, " +
                "task_completed INTEGER)"

    private val SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS todo_list_item"

    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(SQL_CREATE_ENTRIES)
    }

    /**
     * Runs the same way for every old/new pair: a move from version 2 to 3 leaves an empty table.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        db.execSQL(SQL_DELETE_ENTRIES)
        onCreate(db)
    }

    /**
     * SQLiteOpenHelper throws on a lower version unless this is overridden, so a downgrade reuses
     * the drop-and-recreate path.
     */
    override fun onDowngrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {
        onUpgrade(db, oldVersion, newVersion)
    }

    /**
     * Add a new Task to the database. The new taskId will be stored
     */
    fun addNewTask(task: Task): Task {
        // The first access opens the database and may run onCreate or onUpgrade before the insert.
        val db = writableDatabase
        val values = ContentValues().apply {
            put("task_name", task.taskName)
            put("task_details", task.taskDetails)
            put("task_path", task.taskPath)
            put("task_map", task.taskMap)
            put("task_date", task.taskDate)
            put("task_deadline", task.taskDeadline)
            put("task_hardness", task.taskHardness)
            put("task_completed", task.completed)
        }
        // insert returns the new row id, or -1 if the insert failed, and that value is stored in
        // taskId as is; the same Task instance is changed and returned.
        val id = db.insert("todo_list_item", null, values)
        task.taskId = id
        return task
    }

    /**
     * Update task by id
     */
    fun updateTask(task: Task) {
        val db = writableDatabase

        // Every column is written, so a null field clears the stored value instead of keeping it.
        val values = ContentValues().apply {
            put("task_name", task.taskName)
            put("task_details", task.taskDetails)
            put("task_path", task.taskPath)
            put("task_map", task.taskMap)
            put("task_date", task.taskDate)
            put("task_deadline", task.taskDeadline)
            put("task_hardness", task.taskHardness)
            put("task_completed", task.completed)
        }
        val selection = "${BaseColumns._ID} = ?"
        // A task that was never inserted has a null taskId, which becomes the text "null" and
        // matches no row, so nothing is updated.
        val selectionArgs = arrayOf(task.taskId.toString())
        db.update(
            "todo_list_item",
            values,
            selection,
            selectionArgs
        )
    }

    /**
     * Delete task
     */
    fun deleteTask(task: Task) {
        val db = writableDatabase
        val selection = "${BaseColumns._ID} = ?"
        // This uses the same id selection as updateTask, so a null taskId deletes nothing.
        val selectionArgs = arrayOf(task.taskId.toString())
        db.delete("todo_list_item", selection, selectionArgs)
    }

    /**
     * Retrieve all tasks from the database
     */
    fun retrieveTaskList(): ArrayList<Task> {
        var taskListItems = ArrayList<Task>()
        val db = readableDatabase
        val projection = arrayOf(
            BaseColumns._ID,
            "task_name",
            "task_details",
            "task_path",
            "task_map",
            "task_date",
            "task_deadline",
            "task_hardness",
            "task_completed"
        )
        // There is no selection or sort order, so every row is returned, in no guaranteed order.
        val cursor = db.query(
            "todo_list_item",       // The table to query
            projection,             // The array of columns to return (pass null to get all)
            null,              // The columns for the WHERE clause
            null,          // The values for the WHERE clause
            null,                   // don't group the rows
            null,                   // don't filter by row groups
            null               // The sort order
        )

        while (cursor.moveToNext()) {
            // Columns are looked up by name, so the projection order does not matter. The hardness
            // isNull check keeps a missing value as null instead of 0, and completed is true only
            // when the stored value is 1.
            val taskItem = Task(
                cursor.getLong(cursor.getColumnIndexOrThrow(BaseColumns._ID)),
                cursor.getString(cursor.getColumnIndexOrThrow("task_name")),
                cursor.getString(cursor.getColumnIndexOrThrow("task_details")),
                cursor.getString(cursor.getColumnIndexOrThrow("task_path")),
                cursor.getString(cursor.getColumnIndexOrThrow("task_map")),
                cursor.getString(cursor.getColumnIndexOrThrow("task_date")),
                cursor.getString(cursor.getColumnIndexOrThrow("task_deadline")),
                cursor.getColumnIndexOrThrow("task_hardness").let { if (cursor.isNull(it)) null else cursor.getInt(it) },
                cursor.getInt(cursor.getColumnIndexOrThrow("task_completed")) == 1
            )
            taskListItems.add(taskItem)
        }
        // Only the cursor is closed here; the database connection stays open for later calls.
        cursor.close()

        return taskListItems
    }
}
