/*
 * Checks the list screen for stored tasks: its toolbar, rows and done icons. Also covers the
 * delete-all flow through its confirmation dialog, and the app-info menu item that opens
 * InfoActivity on a bundled HTML page.
 */
package hu.rallazo.gormatrix1

import android.content.DialogInterface
import android.os.Looper
import android.support.design.widget.FloatingActionButton
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ItemListActivityTest {

    @Test
    fun listShowsStoredTasksWithDoneIconOnlyOnCompleted() {
        // The rows appear in the order stored, each with its Room id. Only the completed task
        // shows task_item_complette.
        val (open, done) = storeTasks(task("Erdő"), task("Patak", completed = true))
        val activity = launchList()

        assertEquals("Mátrix pályák", activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(View.VISIBLE, activity.findViewById<FloatingActionButton>(R.id.fab).visibility)
        val list = activity.findViewById<RecyclerView>(R.id.item_list)
        assertEquals(listOf("${open.taskId}. Erdő", "${done.taskId}. Patak"), list.rowTexts())
        val icons = (0 until list.childCount).map { list.getChildAt(it).findViewById<View>(R.id.task_item_complette).visibility }
        assertEquals(listOf(View.GONE, View.VISIBLE), icons)
    }

    /**
     * Opens delete-all, checks the confirmation text, presses the given button, and runs the main
     * looper so the dialog's handler finishes.
     */
    private fun ItemListActivity.answerDeleteDialog(button: Int) {
        shadowOf(this).clickMenuItem(R.id.remove_all_item)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Biztosan törölhetők a pályák?", dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun deleteAllAsksFirstAndToastsWhenNothingIsStored() {
        val empty = launchList()
        // With nothing stored, the menu item shows the no_item toast and no dialog.
        shadowOf(empty).clickMenuItem(R.id.remove_all_item)
        assertNull(ShadowDialog.getLatestDialog())
        assertEquals(empty.getString(R.string.no_item), ShadowToast.getTextOfLatestToast())

        storeTasks(task("Erdő"), task("Patak"))
        val activity = launchList()
        val list = activity.findViewById<RecyclerView>(R.id.item_list)
        // The negative button keeps both rows, in the store and on screen.
        activity.answerDeleteDialog(DialogInterface.BUTTON_NEGATIVE)
        assertEquals(2, storedTasks().size)
        assertEquals(2, list.childCount)

        activity.answerDeleteDialog(DialogInterface.BUTTON_POSITIVE)
        // After confirming, the test waits for the store to empty, and then the list has no rows.
        waitFor { storedTasks().isEmpty() }
        assertEquals(0, list.childCount)
    }

    @Test
    fun appInfoShowsBundledPage() {
        val activity = launchList()
        shadowOf(activity).clickMenuItem(R.id.app_info_item)
        val info = Robolectric.buildActivity(InfoActivity::class.java, shadowOf(activity).nextStartedActivity).setup().get()
        val page = info.findViewById<android.webkit.WebView>(R.id.info_webview)
        // The web view must load info.html from assets, and the asset file itself must contain
        // HTML.
        assertEquals("file:///android_asset/info.html", shadowOf(page).lastLoadedUrl)
        assertTrue(info.assets.open("info.html").reader().readText().contains("<html"))
    }
}
