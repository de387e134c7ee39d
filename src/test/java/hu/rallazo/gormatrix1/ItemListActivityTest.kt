package hu.rallazo.gormatrix1

import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ItemListActivityTest {

    @Test
    fun listShowsStoredTasksWithDoneIconOnlyOnCompleted() {
        val (open, done) = storeTasks(task("Erdő"), task("Patak", completed = true))
        val activity = Robolectric.buildActivity(ItemListActivity::class.java).setup().get()

        assertEquals("Mátrix pályák", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(View.VISIBLE, activity.findViewById<FloatingActionButton>(R.id.fab).visibility)
        val list = activity.findViewById<RecyclerView>(R.id.item_list)
        assertEquals(listOf("${open.taskId}. Erdő", "${done.taskId}. Patak"), list.rowTexts())
        val icons = (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.task_item_complette).visibility }
        assertEquals(listOf(View.GONE, View.VISIBLE), icons)
    }
}
