package hu.rallazo.gormatrix1.model

/**
 * Holds the task items shown by the user interface.
 */
object TaskContent {

    /**
     * The list of task items.
     */
    val ITEMS: MutableList<Task> = ArrayList()

    /**
     * A map of task items, by ID.
     */
    val ITEM_MAP: MutableMap<String, Task> = HashMap()

    private const val COUNT = 25

    fun addItem(item: Task) {
        ITEMS.add(item)
        // A null taskId is keyed as "null", so unsaved tasks share one map entry.
        ITEM_MAP.put(item.taskId.toString(), item)
    }

    fun setItems(taskListItems: ArrayList<Task>) {
        // Clears both before refilling, so the list and the map hold the given tasks only, the
        // list in their given order.
        ITEMS.clear()
        ITEM_MAP.clear()
        for (taskListItem in taskListItems) {
            addItem(taskListItem)
        }
    }

    fun removeAll(){
        ITEMS.removeAll(ITEMS)
        ITEM_MAP.clear()
    }
}
