package hu.rallazo.gormatrix1

import android.app.Activity
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Not a test (surefire's default run skips it): the README's start command runs it to start the app
 * in its host. It launches the manifest's launcher activity under Robolectric, taps the FAB to
 * download the maps from api_url, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        @Suppress("UNCHECKED_CAST")
        val launcher = Class.forName(launch.component!!.className) as Class<Activity>
        val activity = Robolectric.buildActivity(launcher, launch).setup().get()
        println("Started ${activity.localClassName}: ${activity.findViewById<Toolbar>(R.id.toolbar).title}")
        activity.findViewById<android.view.View>(R.id.fab).performClick()
        val list = activity.findViewById<RecyclerView>(R.id.item_list)
        waitFor { list.childCount > 0 && activity.filesDir.list()!!.size >= list.childCount }
        list.rowTexts().forEach { println("  row: $it") }
        activity.filesDir.listFiles()!!.forEach { println("  saved: ${it.name} (${it.length()} bytes)") }
    }
}
