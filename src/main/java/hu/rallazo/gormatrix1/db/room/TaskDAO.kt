package hu.rallazo.gormatrix1.db.room

import android.arch.persistence.room.Dao
import android.arch.persistence.room.Delete
import android.arch.persistence.room.Insert
import android.arch.persistence.room.Query
import android.arch.persistence.room.Update
import hu.rallazo.gormatrix1.model.Task

/**
 * Room database CRUD operations
 */
@Dao
interface TaskDAO {
    /**
     * Returns the generated row id; the passed task's taskId is not changed by Room.
     */
    @Insert
    fun addNewTask(task: Task): Long

    /**
     * Update and delete match rows by the _id primary key, so taskId must be set.
     */
    @Update
    fun updateTask(task: Task)

    @Delete
    fun deleteTask(task: Task)

    @Query("SELECT * FROM todo_list_item")
    fun retrieveTaskList(): List<Task>
}
