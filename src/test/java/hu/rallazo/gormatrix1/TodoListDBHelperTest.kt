/*
 * Checks that the SQLite helper works on the same table Room writes to. New rows take the ids
 * after Room's row, updates and deletes take effect, and reading returns Room's row followed by
 * the updated one.
 */
package hu.rallazo.gormatrix1

import hu.rallazo.gormatrix1.db.sqlite.TodoListDBHelper
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class TodoListDBHelperTest {

    @Test
    fun helperAddsUpdatesDeletesAndReadsRoomsTable() {
        val fromRoom = storeTasks(task("Erdő")).single()
        val helper = TodoListDBHelper(RuntimeEnvironment.getApplication())
        val added = helper.addNewTask(task("Patak", hardness = 4))
        val removed = helper.addNewTask(task("Vár"))
        // With Room's row at id n, the helper's two inserts must get n+1 and n+2.
        assertEquals(listOf(fromRoom.taskId!! + 1, fromRoom.taskId!! + 2), listOf(added.taskId, removed.taskId))

        added.taskName = "Patakvölgy"
        added.completed = true
        helper.updateTask(added)
        helper.deleteTask(removed)

        // Path and date are left out of the comparison.
        val read = helper.retrieveTaskList().map {
            listOf(it.taskId, it.taskName, it.taskDetails, it.taskMap, it.taskHardness, it.completed)
        }
        assertEquals(listOf(
            listOf(fromRoom.taskId, "Erdő", "Erdő details", "Erdő.png", 1, false),
            listOf(added.taskId, "Patakvölgy", "Patak details", "Patak.png", 4, true)
        ), read)
    }
}
