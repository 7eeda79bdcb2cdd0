// Stand-in for Firebase Remote Config's FirebaseRemoteConfig, one per default FirebaseApp.
// The "server" is a JSON object file (key -> string value) named by the system property
// adspace.remoteconfig.file; a missing property or file makes the fetch fail with IOException.
// Tasks are returned already completed.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.json.JSONObject
import java.io.File
import java.io.IOException

class FirebaseRemoteConfig private constructor() {

    private val lock = Any()
    private var defaults: Map<String, String> = emptyMap()
    private var fetched: Map<String, String>? = null
    private var active: Map<String, String> = emptyMap()

    /** Values are stored as their toString() text. */
    fun setDefaultsAsync(defaults: Map<String, Any>): Task<Void> {
        val copy = defaults.mapValues { (_, v) -> v.toString() }
        synchronized(lock) { this.defaults = copy }
        return Tasks.forResult(null)
    }

    /** Fetches the server file and activates it; true when the active values changed. */
    fun fetchAndActivate(): Task<Boolean> {
        val values = try {
            readServer()
        } catch (e: Exception) {
            return Tasks.forException(e)
        }
        synchronized(lock) { fetched = values }
        return Tasks.forResult(activateFetched())
    }

    fun getKeysByPrefix(prefix: String): Set<String> = synchronized(lock) {
        (active.keys + defaults.keys).filterTo(sortedSetOf()) { it.startsWith(prefix) }
    }

    fun getValue(key: String): FirebaseRemoteConfigValue = synchronized(lock) {
        active[key]?.let { return FirebaseRemoteConfigValue(it, VALUE_SOURCE_REMOTE) }
        defaults[key]?.let { return FirebaseRemoteConfigValue(it, VALUE_SOURCE_DEFAULT) }
        FirebaseRemoteConfigValue("", VALUE_SOURCE_STATIC)
    }

    private fun activateFetched(): Boolean = synchronized(lock) {
        val values = fetched ?: return false
        fetched = null
        val changed = values != active
        active = values
        changed
    }

    private fun readServer(): Map<String, String> {
        val path = System.getProperty(SERVER_FILE_PROPERTY)
            ?: throw IOException("Remote Config fetch failed: system property $SERVER_FILE_PROPERTY is not set")
        val file = File(path)
        if (!file.isFile) throw IOException("Remote Config fetch failed: no such file $path")
        val json = JSONObject(file.readText())
        val result = LinkedHashMap<String, String>()
        for (key in json.keys()) {
            val v = json.get(key)
            if (v != JSONObject.NULL) result[key] = v.toString()
        }
        return result
    }

    companion object {
        const val VALUE_SOURCE_STATIC = 0
        const val VALUE_SOURCE_DEFAULT = 1
        const val VALUE_SOURCE_REMOTE = 2

        /** System property naming the JSON file that plays the Remote Config server. */
        internal const val SERVER_FILE_PROPERTY = "adspace.remoteconfig.file"

        private var cachedApp: FirebaseApp? = null
        private var cachedInstance: FirebaseRemoteConfig? = null

        /** Instance for the default FirebaseApp; throws IllegalStateException when there is none. */
        @Synchronized
        internal fun forDefaultApp(): FirebaseRemoteConfig {
            val app = FirebaseApp.getInstance()
            cachedInstance?.let { if (cachedApp === app) return it }
            return FirebaseRemoteConfig().also {
                cachedApp = app
                cachedInstance = it
            }
        }
    }
}
