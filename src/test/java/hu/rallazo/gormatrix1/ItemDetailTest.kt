/*
 * Exercises the detail screen for one stored task. It covers opening the task from the list row on
 * a phone and beside the list on a wide screen, the compass driven by fake sensor readings, a
 * device without those sensors, marking the task done, and Up navigation. Setup stores the task
 * and writes an 8x8 PNG under its map name in filesDir, so the image view has a file to show.
 * Setup also registers an accelerometer and a magnetometer with the shadow SensorManager. Phone
 * tests tap the first row, take the intent that the tap started, and build ItemDetailActivity from
 * it.
 */
package hu.rallazo.gormatrix1

import android.content.Context
import android.graphics.Bitmap
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Looper
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import hu.rallazo.gormatrix1.model.Task
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class ItemDetailTest {
    private val app = RuntimeEnvironment.getApplication()
    private val sensorManager = app.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    private lateinit var stored: Task

    @Before
    fun storeTaskWithMapAndAddSensors() {
        // Hardness 3 is the level that the screen labels Nehézség: Közepes, as assertShowsTask
        // expects.
        stored = storeTasks(task("Patakvölgy", hardness = 3)).single()
        File(app.filesDir, stored.taskMap!!).outputStream().use {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD))
    }

    private fun tapRow(): ItemListActivity {
        val list = launchList()
        list.findViewById<RecyclerView>(R.id.item_list).getChildAt(0).performClick()
        // Runs the click's posted work, so the started intent or the fragment transaction exists
        // before the caller looks for it.
        shadowOf(Looper.getMainLooper()).idle()
        return list
    }

    /** Taps the row on a phone and opens the detail screen with the intent that the tap started. */
    private fun openDetail(): ItemDetailActivity {
        val started = shadowOf(tapRow()).nextStartedActivity
        assertEquals(ItemDetailActivity::class.java.name, started.component!!.className)
        return Robolectric.buildActivity(ItemDetailActivity::class.java, started).setup().get()
    }

    private fun assertShowsTask(screen: View) {
        assertEquals("Patakvölgy", screen.findViewById<TextView>(R.id.item_name).text.toString())
        assertEquals("Patakvölgy details", screen.findViewById<TextView>(R.id.item_detail).text.toString())
        assertEquals("Nehézség: Közepes", screen.findViewById<TextView>(R.id.item_hardness).text.toString())
        assertNotNull(screen.findViewById<ImageView>(R.id.imageView).drawable)
    }

    @Test
    fun rowOpensDetailActivityOnPhone() {
        val detail = openDetail()
        // The row passes the task id to the detail screen as a string extra under ARG_ITEM_ID.
        assertEquals(stored.taskId.toString(), detail.intent.getStringExtra(ItemDetailFragment.ARG_ITEM_ID))
        assertEquals("Patakvölgy", detail.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title)
        assertShowsTask(detail.window.decorView)
    }

    @Test
    @Config(qualifiers = "w1000dp-land")
    fun rowOpensDetailFragmentBesideListOnWideScreen() {
        val list = tapRow()
        assertEquals(null, shadowOf(list).nextStartedActivity)
        val fragment = list.supportFragmentManager.findFragmentById(R.id.item_detail_container) as ItemDetailFragment
        assertShowsTask(fragment.view!!)
    }

    /** Ten readings from each sensor (the low-pass filter needs several), through the detail screen's SensorManager. */
    private fun ItemDetailActivity.sendReadings(magneticX: Float) {
        val sensors = getSystemService(Context.SENSOR_SERVICE) as SensorManager
        val accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        val magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)
        repeat(10) {
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.8f)).build())
            shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(magnetometer, floatArrayOf(magneticX, 20f, -40f)).build())
        }
    }

    @Test
    fun compassRotatesAgainstHeadingAndCollapsesOnTap() {
        val detail = openDetail()
        val fragment = detail.supportFragmentManager.findFragmentById(R.id.item_detail_container) as ItemDetailFragment
        val compass = detail.findViewById<ImageView>(R.id.imageViewCompassMedium)
        val icon = detail.findViewById<ImageView>(R.id.imageViewCompassMediumMin)

        // The device lies flat, with gravity on z, and the field's x and y are both 20. The test
        // expects that heading to read within 1 degree of 45.
        detail.sendReadings(20f)
        assertEquals(45f, fragment.currentDegree, 1f)
        assertNotNull(compass.animation)

        // Tapping the compass swaps it for the small icon. Readings with the mirrored x of -20
        // then leave currentDegree at 45, so the collapsed compass does not follow the sensors.
        compass.performClick()
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(compass.visibility, icon.visibility))
        detail.sendReadings(-20f)
        assertEquals(45f, fragment.currentDegree, 1f)

        // Expanding the compass again resumes updates, so the same -20 readings move the angle
        // away from 45.
        icon.performClick()
        assertEquals(listOf(View.VISIBLE, View.GONE), listOf(compass.visibility, icon.visibility))
        detail.sendReadings(-20f)
        assertNotEquals(45f, fragment.currentDegree, 1f)
    }

    @Test
    fun detailOpensOnDeviceWithoutCompassSensors() {
        // Both sensors are removed from the shared SensorManager before the detail screen opens.
        // The screen must still show the task with neither sensor present.
        shadowOf(sensorManager).removeSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
        shadowOf(sensorManager).removeSensor(sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD))
        assertShowsTask(openDetail().window.decorView)
    }

    @Test
    fun markAsDoneStoresCompletedAndGoesUpToList() {
        val detail = openDetail()
        shadowOf(detail).clickMenuItem(R.id.mark_as_done_item)
        // The test polls the store until the completed flag arrives, rather than reading it once.
        waitFor { storedTasks().single().completed == true }
        val up = shadowOf(detail).nextStartedActivity
        assertEquals(ItemListActivity::class.java.name, up.component!!.className)
        assertTrue(detail.isFinishing)

        // Relaunching the list with the Up intent must show the now completed row with its done
        // icon.
        val list = launchList(up)
        val row = list.findViewById<RecyclerView>(R.id.item_list).getChildAt(0)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.task_item_complette).visibility)
    }

    @Test
    fun upButtonReturnsToList() {
        val detail = openDetail()
        // android.R.id.home is the Up button's menu id. Pressing it must start the list and finish
        // the detail screen.
        shadowOf(detail).clickMenuItem(android.R.id.home)
        assertEquals(ItemListActivity::class.java.name, shadowOf(detail).nextStartedActivity.component!!.className)
        assertTrue(detail.isFinishing)
    }
}
