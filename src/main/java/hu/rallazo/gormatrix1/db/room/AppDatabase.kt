package hu.rallazo.gormatrix1.db.room

import android.arch.persistence.room.Database
import android.arch.persistence.room.RoomDatabase
import hu.rallazo.gormatrix1.model.Task

/**
 * Use Room database as alternate DB tool
 */
@Database(entities = [Task::class], version = 3)
abstract class AppDatabase : RoomDatabase() {
    abstract fun taskDao(): TaskDAO
}
