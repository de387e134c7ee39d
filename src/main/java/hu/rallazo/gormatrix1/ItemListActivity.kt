/*
 * Shows the locally stored tasks in a RecyclerView and refreshes them from a remote JSON feed. On
 * start, the tasks are read from the Room database through a blocking AsyncTask and copied into
 * both taskListItems and TaskContent, which the adapter displays. Tapping a row opens its details
 * in a side pane or in a separate activity. The floating button runs fetchTasks, which downloads
 * the feed on an OkHttp thread, clears the stored tasks, inserts each map as a new task, saves its
 * image into filesDir and compares the feed's version code with the installed version name.
 * taskListItems and TaskContent are changed together on the UI thread, and the adapter is notified
 * afterwards.
 */
package hu.rallazo.gormatrix1

import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.support.design.widget.Snackbar
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.RecyclerView
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson

import hu.rallazo.gormatrix1.db.room.AppDatabase
import hu.rallazo.gormatrix1.model.Task
import hu.rallazo.gormatrix1.model.TaskContent

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.net.URL

import kotlinx.android.synthetic.main.activity_item_list.*
import kotlinx.android.synthetic.main.item_list.*
import kotlinx.android.synthetic.main.item_list_content.view.*

import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

typealias TaskListAdapter = ItemListActivity.TaskItemRecyclerViewAdapter

/**
 * An activity representing a list of tasks. This activity
 * has different presentations for handset and tablet-size devices. On
 * handsets, the activity presents a list of items, which when touched,
 * lead to a [ItemDetailActivity] representing
 * item details. On tablets, the activity presents the list of items and
 * item details side-by-side using two vertical panes.
 */
class ItemListActivity : AppCompatActivity() {

    /**
     * Whether or not the activity is in two-pane mode, i.e. running on a tablet
     * device.
     */
    private var twoPane: Boolean = false
    /**
     * Mirrors the tasks held in the database and in TaskContent; deleteAllTask walks it to know
     * which rows to delete, and the options menu checks its size.
     */
    private var taskListItems = ArrayList<Task>()
    /**
     * Set once in onCreate from DbModel; every AsyncTask here takes it as nullable, so with no
     * database they do nothing and return null.
     */
    private var database: AppDatabase? = null
    private var listAdapter: TaskListAdapter? = null
    private var dbModel: DbModel? = null
    /**
     * Filled in onCreate from the installed package; fetchTasks compares the feed's version_code
     * with it as plain strings.
     */
    private var versionName:String = ""
    // A run points this at another server with the JVM system property api_url.
    private var api_url = System.getProperty("api_url", "https://www.matrixclub.example/app/data/output.json")

    var okHttpClient: OkHttpClient = OkHttpClient()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_list)

        setSupportActionBar(toolbar)
        toolbar.title = title
        val pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0)
        versionName = pinfo.versionName

        // The tap only starts the download; the list changes later, inside the callbacks of
        // fetchTasks.
        fab.setOnClickListener { view ->
            Snackbar.make(view, "Pályák letöltése...", Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
             fetchTasks()
        }

        if (item_detail_container != null) {
            // The detail container view will be present only in the
            // large-screen layouts.
            // If this view is present, then the
            // activity should be in two-pane mode.
            twoPane = true
        }

        println(applicationContext)
        // The database must be set before populateListView, because its query task reads this
        // field.
        database = DbModel(applicationContext).get()
        populateListView(item_list)
    }

    private fun populateListView(recyclerView: RecyclerView) {
        // execute().get() waits on the UI thread until the query finishes, so the list is complete
        // before the adapter is created.
        taskListItems = RetrieveTasksAsyncTask(database).execute().get() as ArrayList<Task>
        TaskContent.setItems(taskListItems)

        // The adapter receives TaskContent.ITEMS rather than taskListItems; setTask and
        // deleteAllTask update both lists and then notify the adapter.
        recyclerView.adapter = TaskItemRecyclerViewAdapter(this, TaskContent.ITEMS, twoPane)
        val itemDecorator = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(itemDecorator)
    }

    private class RetrieveTasksAsyncTask(
        private val database: AppDatabase?
    ) : AsyncTask<Void, Void, List<Task>?>() {

        override fun doInBackground(vararg params: Void?): List<Task>? {
            return database?.taskDao()?.retrieveTaskList()
        }
    }

    class TaskItemRecyclerViewAdapter(
        private val parentActivity: ItemListActivity,
        private val taskList: List<Task>,
        private val twoPane: Boolean
    ) :
        RecyclerView.Adapter<TaskItemRecyclerViewAdapter.ViewHolder>() {

        /**
         * One listener is shared by all rows; onBindViewHolder stores each row's Task as the
         * view's tag, which is how the listener knows which task was tapped.
         */
        private val onClickListener: View.OnClickListener

        init {

            onClickListener = View.OnClickListener { v ->
                val item = v.tag as Task
                // In two-pane mode the new fragment replaces whatever is in item_detail_container,
                // so only one task's details show at a time; otherwise a new ItemDetailActivity is
                // started.
                if (twoPane) {
                    val fragment = ItemDetailFragment().apply {
                        arguments = Bundle().apply {
                            Log.e("ItemDetailFragment", "taskID:: " + item.taskId)
                            // Both the fragment and the activity receive the id as a String under
                            // the key ItemDetailFragment.ARG_ITEM_ID.
                            putString(
                                ItemDetailFragment.ARG_ITEM_ID,
                                item.taskId.toString()
                            )
                        }
                    }
                    parentActivity.supportFragmentManager
                        .beginTransaction()
                        .replace(R.id.item_detail_container, fragment)
                        .commit()
                } else {
                    val intent = Intent(v.context, ItemDetailActivity::class.java).apply {
                        Log.e("ItemDetailFragment", "taskID--:: " + item.taskId)
                        putExtra(ItemDetailFragment.ARG_ITEM_ID, item.taskId.toString())
                    }
                    v.context.startActivity(intent)
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_list_content, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val task = taskList[position]
            // Example: a task with taskId 7 is shown as "7.".
            holder.idView.text = "${task.taskId}."
            holder.nameView.text = task.taskName
            // Comparing with true makes both false and null hide the icon; a recycled row always
            // gets one of the two visibilities, so it never keeps the previous task's icon.
            if(task.completed == true){
                holder.statusView.visibility = View.VISIBLE
            }else{
                holder.statusView.visibility = View.GONE
            }

            with(holder.itemView) {
                // The tag is refreshed on every bind so a recycled view points at its current
                // task.
                tag = task
                setOnClickListener(onClickListener)
            }
        }

        override fun getItemCount() = taskList.size

        inner class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val idView: TextView = view.id_text
            val nameView: TextView = view.task_item_name
            val statusView: ImageView = view.task_item_complette

        }
    }

    /**
     * The request runs asynchronously; onResponse and onFailure run on an OkHttp background
     * thread, so every view or list change inside them is posted with runOnUiThread.
     */
    fun fetchTasks (){//fetches the map list and the version info
        println("fetching books")

        val request = Request.Builder().url(api_url).build()
        println(request)
        val client = OkHttpClient()

        client.newCall(request).enqueue(object: Callback {
            override fun onResponse(call: Call?, response: Response?) {
                val json = response?.body()?.string()
                println(json)

                // An error status, a body that is not the expected JSON or one without the map list
                // is handled as a failed request, and the stored tasks are kept.
                val matrix_app_json = try { parseJSON(json!!) } catch (e: Exception) { null }
                val matrixmaps = matrix_app_json?.matrixmaps
                if (response?.isSuccessful != true || matrix_app_json == null || matrixmaps == null) {
                    // onFailure is called directly to reuse its logging and toast; the return
                    // leaves the old tasks untouched.
                    onFailure(call, IOException("Unexpected response: " + response))
                    return
                }

                //Delete all Tasks in room!!! Only now that the new list has arrived.
                runOnUiThread { deleteAllTask() }

                for (map in matrixmaps) {
                        // setTask blocks this callback thread until the row is inserted, so tasks
                        // are stored one by one in feed order.
                        setTask(map)
                        (Thread {
                            // A potentially time consuming task.
                            DownLoadImageTask(this@ItemListActivity).execute(map.path + map.map)
                            runOnUiThread {
                                // This thread starts only after setTask has posted its list
                                // update, so the notification reaches the UI thread after the new
                                // row is in the lists.
                                findViewById<RecyclerView>(R.id.item_list).adapter?.notifyDataSetChanged()
                            }
                        }).start()
                }

                Log.e("MainActivity", "matrix_app_json.versionInfo.version_code: "+ matrix_app_json.versionInfo.version_code)
                Log.e("MainActivity", "versionName: "+ versionName)
                // This is plain string inequality, so any difference shows the prompt: a feed code
                // of "1.2" against an installed "1.1" shows it, and so does "1.0".
                if(  matrix_app_json.versionInfo.version_code != versionName){
                    runOnUiThread {
                        refreshAlert(matrix_app_json.versionInfo.version_code)
                    }
                }

            }

            // Also reached from onResponse for bad responses; the toast is posted because this
            // method runs off the UI thread.
            override fun onFailure(call: Call?, e: IOException?) {
                println("Failed to execute request")
                e?.printStackTrace()
                runOnUiThread {
                    Toast.makeText(this@ItemListActivity, "Error downloading", Toast.LENGTH_SHORT).show()
                }
            }
        })
    }

    /**
     * The dialog only informs; its OK handler is empty, so the button just closes it.
     */
    fun refreshAlert(newversion: String){
        // display dialog
        val builder = AlertDialog.Builder(this)
        builder.setTitle("Új program verzió érhető el. ")
        builder.setMessage("Kérlek töltsd le újabb verzióját (v. "+ newversion + ") a programnak. Feltelepített verzió: (v. " + versionName + "). Letöltési lehetőség a honlapunkon: www.matrixclub.example" )
        builder.setPositiveButton(
            "OK",
            DialogInterface.OnClickListener(function = refreshPositiveButtonClick))
        builder.show()
    }
    /**
     * This is a property initialized with the activity instance, so it exists before refreshAlert
     * can use it.
     */
    val refreshPositiveButtonClick = { dialog: DialogInterface, which: Int ->
        ;
    }

    fun setTask(task: MatrixMapJS?): Unit {
        // A null map gives a Task whose fields are all null; the sixth constructor argument is
        // always an empty string here.
        val newTask = Task(task?.name, task?.details, task?.path , task?.map , task?.date, "", task?.hardness )

        Log.e("MainActivity", "task_json: " + task)

        // The id is the value returned by the database insert; get() blocks the caller, which is
        // the OkHttp thread when called from fetchTasks.
        newTask.taskId = AddTaskAsyncTask(database, newTask).execute().get()
        // The lists back the RecyclerView's adapter, so they change on the UI thread only; the
        // adapter is notified after each map from fetchTasks.
        runOnUiThread {
            taskListItems.add(newTask)
            TaskContent.addItem(newTask)
            Snackbar.make(fab, "Pálya adat letöltve:  "+ newTask.taskName, Snackbar.LENGTH_LONG)
                .setAction("Action", null).show()
        }
    }

    fun parseJSON(json: String): VersionResultJS{


        Log.e("MainActivity", "Result==>>" + json)

        val gson = Gson()
        // Gson fills VersionResultJS by matching field names to the JSON keys.
        val matrix_app_json = gson.fromJson(json,VersionResultJS::class.java)

        println(matrix_app_json)

        // Reading versionInfo here throws when the JSON has no such object, which fetchTasks
        // treats as a failed download.
        Log.e("MainActivity", "version code==>>" + matrix_app_json.versionInfo.version_code)

        return matrix_app_json
    }

    private class AddTaskAsyncTask(
        private val database: AppDatabase?,
        private val newTask: Task
    ) : AsyncTask<Void, Void, Long?>() {

        override fun doInBackground(vararg params: Void?): Long? {
            return database?.taskDao()?.addNewTask(newTask)
        }

    }

    fun showAllDeleteDialog() {
        val dialogBuilder = AlertDialog.Builder(this)
        dialogBuilder.setTitle("Pályák törlése")
        dialogBuilder.setMessage("Biztosan törölhetők a pályák?")
        // Only a confirmed deletion reaches deleteAllTask; cancelling leaves both the database and
        // the lists as they are.
        dialogBuilder.setPositiveButton("Törlés") { _, _ ->
            deleteAllTask()
        }
        dialogBuilder.setNegativeButton("Mégsem") { dialog, _ ->
            dialog.cancel()
        }
        val b = dialogBuilder.create()
        b.show()
    }

    fun deleteAllTask (){

        Log.e("ItemListActivity", "taskListItems.size:"+ taskListItems.size)
        if (taskListItems.size > 0) {

            // Each row gets its own delete AsyncTask, started before the lists are cleared; each
            // task object is captured when its AsyncTask is created, so clearing the list
            // afterwards does not affect the pending deletes. Example: three items give indices 0,
            // 1 and 2.
            for (index in 0..taskListItems.size.minus(1)) {
                Log.e("ItemListActivity", "DeleteTaskAsyncTask index:"+ index)
                DeleteTaskAsyncTask(database, taskListItems[index]).execute()
                Log.e("ItemListActivity", "taskListItems.removeAt:"+ index)
            }
            Log.e("ItemListActivity", "taskListItems size:"+ taskListItems.size)

            // Clears both in-memory lists together so the adapter's list and taskListItems stay in
            // step.
            taskListItems.removeAll(taskListItems)
            TaskContent.removeAll()

            Log.e("ItemListActivity", "notifyDataSetChanged")
            listAdapter?.notifyDataSetChanged()
            // Notifies the adapter that is actually attached to item_list.
            findViewById<RecyclerView>(R.id.item_list).adapter?.notifyDataSetChanged()
        }
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.to_do_list_menu, menu)
        val removeAllItem: MenuItem = menu.findItem(R.id.remove_all_item)
        var infoItem: MenuItem = menu.findItem(R.id.app_info_item)
        removeAllItem.isVisible = true
        infoItem.isVisible = true
        return true
    }
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        // Handle item selection

        if (R.id.remove_all_item == item?.itemId) {
            // An empty list shows a toast instead of a dialog with nothing to delete.
            if (taskListItems.size > 0) {
                showAllDeleteDialog()
            } else
                Toast.makeText(this, getString(R.string.no_item), Toast.LENGTH_LONG).show()

        }
        Log.e("MainActivity", "item?.itemId:" + item?.itemId)
        if (R.id.app_info_item == item?.itemId) {
            Log.e("MainActivity", "app_info_item" )
            val info_intent = Intent(applicationContext, InfoActivity::class.java)
            startActivity(info_intent)
        }
        // Both checks fall through to the superclass, so its result is returned even for handled
        // items.
        return super.onOptionsItemSelected(item)
    }

    private class DeleteTaskAsyncTask(
        private val database: AppDatabase?,
        private val selectedTask: Task
    ) : AsyncTask<Void, Void, Unit?>() {

        override fun doInBackground(vararg params: Void?): Unit? {
            return database?.taskDao()?.deleteTask(selectedTask)
        }
    }

    // Downloads a map image and saves it as PNG into the app's files directory
    class DownLoadImageTask(activityCtx: ItemListActivity?) :
        AsyncTask<String, Void, Bitmap?>() {

        /**
         * Set in doInBackground from the URL's last path segment and read in onPostExecute as the
         * output file name.
         */
        private var map_file: String = ""
        private var activity: ItemListActivity? = null
        init { this.activity = activityCtx }


        override fun doInBackground(vararg urls: String): Bitmap? {
            val urlOfImage: String = urls[0]
            return try {
                val uri = Uri.parse(urlOfImage)
                // A URL with no path segment makes this null, which fails Kotlin's non-null check
                // on map_file; the catch then returns null, and onPostExecute shows the error
                // toast.
                map_file = uri.lastPathSegment

                val inputStream: InputStream = URL(urlOfImage).openStream()
                // use closes the stream after decoding; decodeStream returns null for data that is
                // not an image, which leads to the same toast.
                inputStream.use { BitmapFactory.decodeStream(it) }
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
        }

        override fun onPostExecute(result: Bitmap?) {
            if (result != null) {
                Log.e("MainActivity", "map_file: " + map_file)
                val files_dir = activity?.filesDir
                val map_image = File(files_dir, map_file)
                // Rejects a name that would resolve outside filesDir, such as "..", before
                // anything is written.
                if (!isInsideDir(files_dir, map_image)) {
                    Log.e("MainActivity", "map_file outside files dir: " + map_file)
                    Toast.makeText(activity,"Error downloading", Toast.LENGTH_SHORT).show()
                    return
                }
                val stream: OutputStream = FileOutputStream(map_image)
                result.compress(Bitmap.CompressFormat.PNG, 100, stream)
                // We save.
                stream.flush()
                stream.close()
                map_image.createNewFile() // Make sure we force the file to be made if it doesn't exist
            }else{
                Toast.makeText(activity,"Error downloading", Toast.LENGTH_SHORT).show()
            }
        }

        private fun isInsideDir(dir: File?, file: File): Boolean {
            val basePath = (dir ?: File("")).canonicalPath
            // Canonical paths resolve ".." and symbolic links. Appending the separator requires
            // the file to lie strictly inside, so the directory itself and a sibling such as
            // "files2" next to "files" are rejected, while filesDir/m1.png passes.
            return file.canonicalPath.startsWith(basePath + File.separator)
        }
    }

}
