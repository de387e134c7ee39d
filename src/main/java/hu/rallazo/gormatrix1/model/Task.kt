package hu.rallazo.gormatrix1.model

import android.arch.persistence.room.ColumnInfo
import android.arch.persistence.room.Entity
import android.arch.persistence.room.Ignore
import android.arch.persistence.room.PrimaryKey

/**
 * Task class, tha takes care for the task data.
 * It is a Room Entity class too.
 */
@Entity(tableName = "todo_list_item")
class Task {
    /** Task unique id. */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name="_id")
    var taskId: Long? = null
    /** Name of the task */
    @ColumnInfo(name = "task_name")
    var taskName: String? = null
    /** Details of the task */
    @ColumnInfo(name = "task_details")
    var taskDetails: String? = null
    /** Path of the task. */
    @ColumnInfo(name = "task_path")
    var taskPath: String? = null
    /** Map of the task. */
    @ColumnInfo(name = "task_map")
    var taskMap: String? = null
    /** Date of the task */
    @ColumnInfo(name = "task_date")
    var taskDate: String? = null
    /** Deadline of the task */
    @ColumnInfo(name = "task_deadline")
    var taskDeadline: String? = null
    /** Hardness of the task. */
    @ColumnInfo(name = "task_hardness")
    var taskHardness: Int? = null
    /**
     * Defaults to false, while every other field starts null.
     */
    @ColumnInfo(name = "task_completed")
    var completed: Boolean? = false

    constructor()

    /**
     * For a task not yet stored: taskId stays null and completed stays false.
     */
    @Ignore
    constructor(taskName: String?, taskDetails: String?, taskPath: String?, taskMap: String?, taskDate: String?, taskDeadline: String?, hardness: Int?){
        this.taskName = taskName
        this.taskDetails = taskDetails
        this.taskPath = taskPath
        this.taskMap = taskMap
        this.taskDate = taskDate
        this.taskDeadline = taskDeadline
        this.taskHardness = hardness
    }


    /**
     * Used when reading rows back, where id and completed come from the stored record; the other
     * fields are set by the 7-argument constructor first.
     */
    constructor(
            taskId: Long,
            taskName: String?,
            taskDetails: String?,
            taskPath: String?,
            taskMap: String?,
            taskDate: String?,
            taskDeadline: String?,
            taskHardness: Int?,
            completed: Boolean) : this(taskName, taskDetails, taskPath, taskMap, taskDate, taskDeadline, taskHardness) {
        this.taskId = taskId
        this.completed = completed
    }

}
