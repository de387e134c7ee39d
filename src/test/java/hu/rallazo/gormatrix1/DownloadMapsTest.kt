/*
 * Drives the FAB download of ItemListActivity against a MockWebServer, then checks the stored
 * tasks, the saved map images, the list rows and the messages shown. The dispatcher answers the
 * list URL with listAnswer when a test has set one, and otherwise with JSON built from versionCode
 * and maps. It answers every other path with one small PNG. Each map's path points at the server's
 * /maps/, so the image fetches land on that PNG branch. Tests change these fields before tapping
 * the FAB, because the dispatcher reads them again on every request.
 */
package hu.rallazo.gormatrix1

import android.content.DialogInterface
import android.graphics.Bitmap
import android.os.Looper
import android.support.v7.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import hu.rallazo.gormatrix1.model.TaskContent
import java.io.ByteArrayOutputStream
import java.io.File
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class DownloadMapsTest {
    private val server = MockWebServer()
    private var versionCode = "1.0"
    private var maps = listOf("erdo.png", "patak.png")
    /**
     * When not null, this is served for the list URL in place of the generated JSON, so a test can
     * send an error or malformed answer.
     */
    private var listAnswer: MockResponse? = null

    @Before
    fun startServer() {
        // A real 4x4 PNG, encoded once per test. The first test checks its signature bytes in each
        // saved file.
        val png = ByteArrayOutputStream().also {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }.toByteArray()
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse =
                if (request.path == "/output.json") listAnswer ?: MockResponse().setBody(json())
                else MockResponse().setBody(Buffer().write(png))
        }
        server.start()
        // Points the api_url property at the mock list URL, so the download that the FAB starts
        // fetches from this server.
        System.setProperty("api_url", server.url("/output.json").toString())
    }

    @After
    fun stopServer() {
        System.clearProperty("api_url")
        server.shutdown()
    }

    /**
     * With the default maps this gives two entries: Pálya 1 with hardness 1 and Pálya 2 with
     * hardness 2, each naming its file under the server's /maps/.
     */
    private fun json() = """{"versionInfo": {"version_code": "$versionCode"}, "matrixmaps": [""" +
        maps.mapIndexed { i, map ->
            """{"name": "Pálya ${i + 1}", "details": "Leírás", "path": "${server.url("/maps/")}", "map": "$map",
               "date": "2026-12-01", "hardness": ${i + 1}}"""
        }.joinToString() + "]}"

    private fun launchAndDownload(): ItemListActivity {
        val activity = launchList()
        activity.findViewById<View>(R.id.fab).performClick()
        return activity
    }

    /**
     * Gathers the text of every TextView under this view, depth first, so a message can be found
     * wherever it sits in the window.
     */
    private fun View.texts(): List<String> = when (this) {
        is TextView -> listOf(text.toString())
        is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
        else -> emptyList()
    }

    @Test
    fun downloadReplacesStoredTasksAndSavesMapImages() {
        storeTasks(task("Régi"))
        val activity = launchAndDownload()
        // The worker stores the new tasks, but the list behind the adapter changes on the main thread only.
        waitFor(idleMain = false) { storedTasks().size == 3 }
        // The main looper is not idled here, so the posted list update cannot run. After this
        // pause the adapter's items must still hold only the old task.
        Thread.sleep(200)
        assertEquals(listOf("Régi"), TaskContent.ITEMS.map { it.taskName })
        val files = maps.map { File(activity.filesDir, it) }
        // Idling the main looper now lets the update run. The store goes from the old row plus two
        // new rows (3) to just the two new ones (2).
        waitFor { files.all { it.exists() } && storedTasks().size == 2 }

        val stored = storedTasks()
        assertEquals(listOf("Pálya 1", "Pálya 2"), stored.map { it.taskName })
        val list = activity.findViewById<RecyclerView>(R.id.item_list)
        waitFor { list.childCount == 2 }
        assertEquals(stored.map { "${it.taskId}. ${it.taskName}" }, list.rowTexts())
        assertTrue(activity.window.decorView.texts().any { it.startsWith("Pálya adat letöltve:  Pálya") })
        // Bytes 1 to 3 of a PNG signature spell PNG, so each saved file must hold the served
        // image.
        files.forEach { assertEquals("PNG", String(it.readBytes().copyOfRange(1, 4))) }
    }

    @Test
    fun failedDownloadKeepsStoredTasksAndSaysSo() {
        storeTasks(task("Régi"))
        val activity = launchList()
        // A server error with an HTML body, then a successful answer whose JSON has neither field.
        // Each must end in the same error toast.
        val answers = listOf(MockResponse().setResponseCode(500).setBody("<html>Hiba</html>"), MockResponse().setBody("{}"))
        answers.forEachIndexed { i, answer ->
            listAnswer = answer
            activity.findViewById<View>(R.id.fab).performClick()
            // Toasts add up across the loop, so the nth answer is done once n toasts have been
            // shown.
            waitFor { ShadowToast.shownToastCount() == i + 1 }
            assertEquals("Error downloading", ShadowToast.getTextOfLatestToast())
            assertEquals(listOf("Régi"), storedTasks().map { it.taskName })
            assertEquals(1, activity.findViewById<RecyclerView>(R.id.item_list).childCount)
        }
    }

    @Test
    fun newVersionAlertShowsOnlyWhenServerVersionDiffers() {
        val activity = launchAndDownload()
        waitFor { storedTasks().size == 2 && maps.all { File(activity.filesDir, it).exists() } }
        assertNull(ShadowDialog.getLatestDialog())

        // Only the server's version changes, so the second download's alert must name both 2.0 and
        // 1.0.
        versionCode = "2.0"
        activity.findViewById<View>(R.id.fab).performClick()
        waitFor { ShadowDialog.getLatestDialog() != null }
        val alert = ShadowDialog.getLatestDialog() as AlertDialog
        val message = alert.findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(message, message.contains("(v. 2.0)") && message.contains("(v. 1.0)"))
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(alert.isShowing)
    }

    @Test
    fun mapNameOutsideFilesDirIsRefused() {
        // The single map name percent-encodes a parent-directory step. The download must end in
        // the error toast and write nothing beside filesDir.
        maps = listOf("..%2Fkint.png")
        val activity = launchAndDownload()
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Error downloading", ShadowToast.getTextOfLatestToast())
        assertFalse(File(activity.filesDir.parentFile, "kint.png").exists())
    }
}
