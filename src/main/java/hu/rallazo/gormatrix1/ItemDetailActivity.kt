/*
 * Hosts the detail screen for one Task. It sets up the toolbar with an Up arrow and, on first
 * creation only, adds an ItemDetailFragment whose arguments carry the item id from the launching
 * Intent. The options menu comes from map_menu with the mark-as-done entry shown.
 */
package hu.rallazo.gormatrix1

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.ImageView

import com.github.chrisbanes.photoview.PhotoViewAttacher

import hu.rallazo.gormatrix1.model.Task

/**
 * An activity representing a single Task detail screen.
 */
class ItemDetailActivity : AppCompatActivity() {
    private var text_create = "Create"
    private lateinit var selectedTask: Task

    lateinit var sensorManager : SensorManager
    lateinit var accelerometer: Sensor
    lateinit var magnetometer: Sensor
    lateinit var imageMin : ImageView
    lateinit var imageBg : ImageView
    lateinit var image : ImageView
    private var attacher: PhotoViewAttacher? = null
    private var imageView: ImageView? = null
    var currentDegree = 0f
    var lastAccelerometer = FloatArray(3)
    var lastMagnetometer = FloatArray(3)
    var lastAccelerometerSet = false
    var lastMagnetometerSet = false
    var image_loaded = false
    var compass_show = false
    private var text_image_click = "Click"
    private var text_back = "Back!"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_detail)
        setSupportActionBar(findViewById(R.id.detail_toolbar))

        // Show the Up button in the action bar.
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // After a configuration change the fragment manager restores the fragment it already
        // holds, so adding another here would put a second copy in the container.
        if (savedInstanceState == null) {
            // Create the detail fragment and add it to the activity
            // using a fragment transaction.
            val fragment = ItemDetailFragment()

            var bundle = Bundle()
            Log.e(  "ItemDetailFragment", "savedInstanceState: " + intent.getStringExtra(ItemDetailFragment.ARG_ITEM_ID))

            // The id is passed on under the same ARG_ITEM_ID key; if the Intent lacks that extra,
            // null is stored.
            bundle.putString(ItemDetailFragment.ARG_ITEM_ID, intent.getStringExtra(ItemDetailFragment.ARG_ITEM_ID))

            fragment.setArguments(bundle);
            supportFragmentManager.beginTransaction()
                    .add(R.id.item_detail_container, fragment)
                    .commit()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.map_menu, menu)
        // map_menu must define mark_as_done_item, because a null from findItem cannot be held in
        // this non-null MenuItem.
        var markAsDoneItem: MenuItem = menu.findItem(R.id.mark_as_done_item)
        markAsDoneItem.setVisible(true)
        return true;
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // Only the Up arrow is handled here; every other item, mark_as_done_item included, goes to
        // the superclass.
        return when (item.itemId) {
            android.R.id.home -> {
                //upNavigation
                Log.e(  "ItemDetailFragment", "navigateUpTo item.itemId: " + item.itemId)
                // navigateUpTo finishes this activity while returning to ItemListActivity.
                navigateUpTo(Intent(this, ItemListActivity::class.java))
                return true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }
}
