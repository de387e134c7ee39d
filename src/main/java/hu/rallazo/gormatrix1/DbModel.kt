package hu.rallazo.gormatrix1

import android.arch.persistence.db.SupportSQLiteDatabase
import android.arch.persistence.room.Room
import android.arch.persistence.room.migration.Migration
import android.content.Context

import hu.rallazo.gormatrix1.db.room.AppDatabase

class DbModel(val context: Context){
    fun get():AppDatabase{
        return Room.databaseBuilder(
                context,
                AppDatabase::class.java, "todo_list_db"
            )
                // empty migration from version 2 to 3
                .addMigrations(object : Migration(2, 3) {
                    // Room runs this when opening a version 2 file; since it changes no tables,
                    // the stored schema must already match version 3.
                    override fun migrate(database: SupportSQLiteDatabase) {
                    }
                })
                .build()
    }
}
