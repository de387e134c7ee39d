package hu.rallazo.gormatrix1

import android.app.ActivityThread
import android.content.Intent
import android.os.IBinder
import android.os.Looper
import android.support.v7.widget.RecyclerView
import android.widget.TextView
import hu.rallazo.gormatrix1.model.Task
import java.util.concurrent.Executors
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** Runs [block] off the main thread, as Room requires, and returns its result. */
fun <T> offMain(block: () -> T): T {
    val executor = Executors.newSingleThreadExecutor()
    try {
        return executor.submit(block).get()
    } finally {
        executor.shutdown()
    }
}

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

/** Launches the list screen as the app starts it (or with the given intent, such as an Up intent). */
fun launchList(intent: Intent? = null): ItemListActivity =
    Robolectric.buildActivity(ItemListActivity::class.java, intent).setup().get()

/**
 * Runs the main looper (unless [idleMain] is false) until [condition] holds, for work that the app
 * does on other threads.
 */
fun waitFor(idleMain: Boolean = true, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (System.currentTimeMillis() < end) {
        if (idleMain) shadowOf(Looper.getMainLooper()).idle()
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

/**
 * Stand-in for the host's part of Up navigation, which Robolectric leaves undone: Android brings
 * the parent activity back to the top of the task (CLEAR_TOP) and finishes this one.
 */
@Implements(className = "android.app.ActivityClient", isInAndroidSdk = false)
class HostUpNavigation {
    @Implementation
    fun navigateUpTo(token: IBinder, upIntent: Intent, resolvedType: String?, resultCode: Int, resultData: Intent?): Boolean {
        val activity = ActivityThread.currentActivityThread().getActivity(token)
        activity.startActivity(Intent(upIntent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
        activity.finish()
        return true
    }
}
