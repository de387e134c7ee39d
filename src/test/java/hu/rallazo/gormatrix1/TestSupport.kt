package hu.rallazo.gormatrix1

import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import hu.rallazo.gormatrix1.model.Task
import java.util.concurrent.Executors
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Runs [block] off the main thread, as Room requires, and returns its result. */
fun <T> offMain(block: () -> T): T = Executors.newSingleThreadExecutor().submit(block).get()

/** Stores tasks through Room, as the app's own DbModel opens it, and returns them with their ids. */
fun storeTasks(vararg tasks: Task): List<Task> = offMain {
    val dao = DbModel(RuntimeEnvironment.getApplication()).get().taskDao()
    tasks.onEach { it.taskId = dao.addNewTask(it) }.toList()
}

fun storedTasks(): List<Task> = offMain {
    DbModel(RuntimeEnvironment.getApplication()).get().taskDao().retrieveTaskList()
}

fun task(name: String, hardness: Int = 1, completed: Boolean = false) =
    Task(name, "$name details", "http://maps/", "$name.png", "2026-12-17", "", hardness).also { it.completed = completed }

/** Runs the main looper until [condition] holds, for work that the app does on other threads. */
fun waitFor(condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return
        Thread.sleep(50)
    }
    throw AssertionError("timed out")
}

/** The text of each row the list shows, "id. name". */
fun RecyclerView.rowTexts(): List<String> = (0 until childCount).map {
    val row = getChildAt(it)
    row.findViewById<TextView>(R.id.id_text).text.toString() + " " + row.findViewById<TextView>(R.id.task_item_name).text
}
