package app.bootstrap

/** Objects kept in memory for the life of the process, by key (e.g. the last location). */
object ObjectCache {

    private val objects = HashMap<String, Any?>()

    @JvmStatic
    fun put(key: String, value: Any?) {
        // Putting null keeps the key with a null value; all entries are lost when the process
        // ends.
        objects[key] = value
    }

    @JvmStatic
    fun getObject(key: String): Any? = objects[key]
}
