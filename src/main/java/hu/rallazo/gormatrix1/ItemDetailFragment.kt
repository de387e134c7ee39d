/*
 * Shows one task's name, details, map image and difficulty label, with a compass overlay that
 * turns with the device heading. onCreate looks up the task by the id argument in
 * TaskContent.ITEM_MAP. onCreateView fills the views, wires the compass show/hide taps and fetches
 * the two sensors. onResume and onPause register and unregister this fragment as their listener.
 * onSensorChanged smooths each reading with lowPass and, once both sensors have reported and the
 * compass is shown, animates the compass image; the mark-as-done menu item saves the task as
 * completed in the background and navigates up.
 */
package hu.rallazo.gormatrix1

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.Point
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v4.app.Fragment
import android.support.v4.app.NavUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.RotateAnimation
import android.widget.ImageView
import android.widget.TextView

import com.github.chrisbanes.photoview.PhotoViewAttacher

import hu.rallazo.gormatrix1.db.room.AppDatabase
import hu.rallazo.gormatrix1.model.Task
import hu.rallazo.gormatrix1.model.TaskContent

import java.io.File

/**
 * A fragment showing the details of a single task, together with a compass.
 */
class ItemDetailFragment : Fragment(), SensorEventListener {

    /**
     * The task this fragment is presenting.
     */
    private var item: Task? = null

    private var text_create: String = "Create"
    private var text_back: String = "Back!"
    private var text_image_click: String = "Click"

    private var imageView: ImageView? = null
    private var attacher: PhotoViewAttacher? = null

    private var database: AppDatabase? = null
    private var listAdapter: TaskListAdapter? = null

    lateinit var sensorManager: SensorManager
    // Null on a device without that sensor: registering a null sensor does nothing.
    var accelerometer: Sensor? = null
    var magnetometer: Sensor? = null

    lateinit var image: ImageView
    lateinit var imageBg: ImageView
    lateinit var imageMin: ImageView

    /**
     * Set true in onCreateView once the compass views are found; onSensorChanged only starts an
     * animation while this is true.
     */
    var image_loaded : Boolean = false
    /**
     * True while the full compass is visible; while false, onSensorChanged keeps filtering
     * readings but skips the orientation math.
     */
    var compass_show : Boolean = false
    /**
     * Angle at which the last started animation ends, used as the start of the next one; it is not
     * kept within 0..360 and can grow past a full turn.
     */
    var currentDegree = 0f

    /**
     * Filtered readings start at zero, so the first values are pulled strongly toward zero by
     * lowPass; the two flags record whether each sensor has reported at least once.
     */
    var lastAccelerometer = FloatArray(3)
    var lastMagnetometer = FloatArray(3)
    var lastAccelerometerSet = false
    var lastMagnetometerSet = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        Log.e("ItemDetailFragment", "arguments: "+arguments)
        arguments?.let {
            Log.e("ItemDetailFragment", "it.:(ARG_ITEM_ID): "+it.toString())
            if (it.containsKey(ARG_ITEM_ID)) {
                Log.e("ItemDetailFragment", "it.getString(ARG_ITEM_ID): "+it.getString(ARG_ITEM_ID))
                // Load the content specified by the fragment arguments.
                item = TaskContent.ITEM_MAP[it.getString(ARG_ITEM_ID)]
                Log.e("ItemDetailFragment", "ITEM_MAP item: "+item)
                Log.e("ItemDetailFragment", "ITEM_MAP item name: "+item?.taskName)
                // If the id is not in ITEM_MAP, item stays null and the toolbar title is set to
                // null.
                activity?.findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout)?.title = item?.taskName
            }
        }
    }

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.item_detail, container, false)

        // Map image files are read from the app's internal files directory joined with the task's
        // taskMap name.
        val path: File? = activity?.filesDir

        val display = activity!!.windowManager.defaultDisplay
        var size = Point()
        display.getSize(size)

        // Show the task details.
        item?.let {
            rootView.findViewById<TextView>(R.id.item_name).text = it.taskName
            rootView.findViewById<TextView>(R.id.item_detail).text = it.taskDetails


            val map_file = it.taskMap
            Log.e("TaskFragment", "map_file:$path/$map_file")

            // BitmapFactory.decodeFile returns null for a missing or undecodable file, which
            // leaves the image view empty.
            rootView.findViewById<ImageView>(R.id.imageView).setImageBitmap(BitmapFactory.decodeFile("$path/$map_file"))


            var arrayHardness = arrayOf("Nagyon könnyű", "Könnyű", "Közepes", "Középnehéz", "Nehéz")
            // taskHardness runs from 1 to 5 and picks index 0 to 4, so a hardness of 3 shows the
            // third label; a null value or one outside 1..5 throws.
            rootView.findViewById<TextView>(R.id.item_hardness).text = "Nehézség: "+arrayHardness[it.taskHardness!!-1]
        }

        setHasOptionsMenu(true)


        image = rootView.findViewById(R.id.imageViewCompassMedium)
        imageBg = rootView.findViewById(R.id.imageViewCompassMediumBg)
        imageMin = rootView.findViewById(R.id.imageViewCompassMediumMin)

        image_loaded = true

        image.isClickable = true
        // Tapping the full compass collapses it to the small icon and clears compass_show, which
        // stops rotation updates.
        image.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view : View){
                imageMin.visibility = View.VISIBLE
                image.visibility = View.GONE
                image.isClickable = false
                imageBg.isClickable = true
                imageBg.visibility = View.GONE
                compass_show = false
                image.animate().alpha(0f)
            }
        })
        // Tapping the small icon restores the full compass and its background and resumes rotation
        // updates.
        imageMin.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view : View){
                imageMin.visibility = View.GONE
                image.visibility = View.VISIBLE
                image.isClickable = true
                imageBg.visibility = View.VISIBLE
                imageBg.isClickable = false
                compass_show = true
                image.animate().alpha(1f)
            }
        })

        // The compass starts out expanded.
        compass_show = true
        // The sensor manager and sensors are first set here. onResume runs after onCreateView, so
        // they are ready before they are registered.
        sensorManager = activity?.getSystemService(Context.SENSOR_SERVICE) as SensorManager
        //gets the accelerometer sensor
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER)
        //gets the magnetometer sensor
        magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD)


        return rootView
    }

    override fun onResume() {
        super.onResume()

        // Both sensors feed the same onSensorChanged; SENSOR_DELAY_GAME delivers events well
        // faster than the one-second animation.
        sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME)

        sensorManager.registerListener(this, magnetometer, SensorManager.SENSOR_DELAY_GAME)

    }

    override fun onPause() {
        super.onPause()
        // Unregistering here stops sensor callbacks while the fragment is not in the foreground.
        sensorManager.unregisterListener(this, accelerometer)
        sensorManager.unregisterListener(this, magnetometer)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int){
    }

    override fun onSensorChanged(event: SensorEvent) {

        // Events are routed by comparing the event's sensor with the two sensors fetched in
        // onCreateView.
        if (event.sensor == accelerometer) {

            lowPass(event.values, lastAccelerometer)
            lastAccelerometerSet = true
        } else if (event.sensor == magnetometer) {
            lowPass(event.values, lastMagnetometer)
            lastMagnetometerSet = true
        }

        if (compass_show && lastAccelerometerSet && lastMagnetometerSet) {

            var r = FloatArray(9)

            // getRotationMatrix returns false when no orientation can be derived, for example in
            // free fall; that event then changes nothing.
            if (SensorManager.getRotationMatrix(r, null, lastAccelerometer, lastMagnetometer)) {

                var orientation = FloatArray(3)

                SensorManager.getOrientation(r, orientation)

                //axis azimuth (rotation around the Z axis).
                val azimuth = Math.toDegrees(orientation[0].toDouble())

                // Maps the azimuth from -180..180 to 0..360, so -90 becomes 270.
                val normAzimuth = (azimuth + 360).toFloat() % 360

                // Rotates by the negative azimuth so the compass image turns against the device
                // heading. The animation starts from the angle where the previous one ended and
                // takes the shorter way round, so crossing north is a small step, not a full turn.
                val toDegree = currentDegree + ((-normAzimuth - currentDegree) % 360 + 540) % 360 - 180
                // With currentDegree -10 and normAzimuth 350, (-350 + 10) % 360 is -340, plus 540
                // is 200, % 360 is 200, minus 180 is 20, giving toDegree 10: a 20 degree step
                // instead of -340.
                var ra = RotateAnimation(
                        currentDegree,
                        toDegree,
                        Animation.RELATIVE_TO_SELF,
                        0.5f,
                        Animation.RELATIVE_TO_SELF,
                        0.5f
                )

                // fillAfter keeps the image at the end angle; each new event starts a fresh
                // animation from currentDegree, replacing the one still running.
                ra.duration = 1000
                ra.fillAfter = true
                if (image_loaded) {
                    image.startAnimation(ra)
                    currentDegree = toDegree
                }
            }
        }
    }

    /**
     * Exponential smoothing in place: each call moves every output value 5% of the way toward its
     * input, so an output of 0 with input 10 becomes 0.5. Output must be at least as long as
     * input.
     */
    fun lowPass(input: FloatArray, output: FloatArray) {
        var alpha = 0.05f

        for (i in input.indices) {
            output[i] = output[i] + alpha * (input[i] - output[i])
        }
    }

    /**
     * Runs the update off the main thread; it changes the passed Task itself, which is the same
     * object held in ITEM_MAP and in item.
     */
    private class UpdateTaskAsyncTask(private val database: AppDatabase?, private val selectedTask: Task) : AsyncTask<Void, Void, Unit>() {

        override fun doInBackground(vararg params: Void): Unit? {
            // The flag is set on the shared object before the database check, so it changes in
            // memory even when no database is given.
            selectedTask.completed = true
            database?.taskDao()?.let {
                it.updateTask(selectedTask)
                // Each tap opens its own database instance, so it is closed once its update is done.
                database.close()
                return Unit
            }
            // A null result means there was no database or DAO to update.
            return null
        }
    }

    override fun onOptionsItemSelected(menuitem: MenuItem?): Boolean {
        Log.e("TaskFragment", "okkk?")
        // Only the mark-as-done item is handled here; every other item goes to the default
        // handling.
        if(menuitem != null && R.id.mark_as_done_item == menuitem.itemId){
            Log.e("TaskFragment", "okkk!!")
            database = DbModel(activity!!.applicationContext).get()

            // item!! throws if onCreate found no task for the id.
            UpdateTaskAsyncTask(database, item!!).execute()

            // Navigation happens right away and does not wait for the background update to finish.
            NavUtils.navigateUpFromSameTask(activity!!)
            return true
        }
        else {
            return super.onOptionsItemSelected(menuitem)
        }
    }

    companion object {
        /**
         * The fragment argument representing the item ID that this fragment
         * represents.
         */
        const val ARG_ITEM_ID = "taskId"
    }
}
