/*
 * Stand-in for React Native's bridge (its native libraries and JS engine don't load on a JVM):
 * only the members the app's modules call, on plain Java collections.
 */
package com.facebook.react.bridge

import android.app.Activity
import android.content.*
import android.os.Bundle
import com.facebook.react.modules.core.DeviceEventManagerModule
import org.json.*

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class ReactMethod

interface NativeModule {
    fun getName(): String
    fun initialize() {}
    fun onCatalystInstanceDestroy() {}
}

interface ActivityEventListener {
    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}

open class ReactContext(base: Context) : ContextWrapper(base) {
    var currentActivity: Activity? = null
    /** Every event sent to JS, in order: its name and data. */
    val events = ArrayList<Pair<String, Any?>>()
    private val activityEventListeners = ArrayList<ActivityEventListener>()

    fun addActivityEventListener(listener: ActivityEventListener) {
        activityEventListeners.add(listener)
    }

    fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) =
        activityEventListeners.forEach { it.onActivityResult(activity, requestCode, resultCode, data) }

    /**
     * Whatever type is asked for, this returns an emitter that records into events, so asking for
     * any JS module type other than RCTDeviceEventEmitter fails the cast. React Native instead
     * returns a proxy for the JS module requested.
     */
    fun <T> getJSModule(type: Class<T>): T =
        type.cast(DeviceEventManagerModule.RCTDeviceEventEmitter { name, data -> events.add(name to data) })
}

class ReactApplicationContext(context: Context) : ReactContext(context)

abstract class ReactContextBaseJavaModule(val reactApplicationContext: ReactApplicationContext) : NativeModule {
    val currentActivity: Activity? get() = reactApplicationContext.currentActivity
    open fun getConstants(): Map<String, Any>? = null
    open fun hasConstants() = false
}

interface Promise {
    fun resolve(value: Any?)
    fun reject(code: String?, throwable: Throwable?)
    fun reject(code: String?, message: String?)
}

/** The bridge's end of a Promise: what the method settled it with, as text; null until then. */
class HostPromise : Promise {
    @Volatile var result: String? = null
    override fun resolve(value: Any?) { result = "resolved $value" }
    override fun reject(code: String?, throwable: Throwable?) = reject(code, throwable?.message)
    override fun reject(code: String?, message: String?) { result = "rejected $code: $message" }
}

interface ReadableMapKeySetIterator {
    fun hasNextKey(): Boolean
    fun nextKey(): String
}

open class ReadableMap {
    val map = LinkedHashMap<String, Any?>()
    fun hasKey(name: String) = map.containsKey(name)
    fun getString(name: String) = map[name] as String?
    fun getBoolean(name: String) = map[name] as Boolean
    fun getArray(name: String) = map[name] as ReadableArray?
    fun toHashMap() = HashMap(map)
    fun keySetIterator() = object : ReadableMapKeySetIterator {
        val keys = map.keys.iterator()
        override fun hasNextKey() = keys.hasNext()
        override fun nextKey() = keys.next()
    }
    override fun toString() = Arguments.toJson(this).toString()
}

class WritableMap : ReadableMap() {
    fun putString(key: String, value: String?) { map[key] = value }
    fun putBoolean(key: String, value: Boolean) { map[key] = value }
    fun putDouble(key: String, value: Double) { map[key] = value }
    fun putMap(key: String, value: ReadableMap?) { map[key] = value }
    fun putArray(key: String, value: ReadableArray?) { map[key] = value }
}

open class ReadableArray {
    val list = ArrayList<Any?>()
    fun size() = list.size
    fun getString(index: Int) = list[index] as String?
    override fun toString() = Arguments.toJson(this).toString()
}

class WritableArray : ReadableArray() {
    fun pushString(value: String?) { list.add(value) }
}

object Arguments {
    @JvmStatic fun createMap() = WritableMap()

    @JvmStatic fun createArray() = WritableArray()

    @JvmStatic fun toBundle(map: ReadableMap?): Bundle? = map?.let {
        Bundle().apply {
            it.toHashMap().forEach { (key, value) ->
                when (value) {
                    is Boolean -> putBoolean(key, value)
                    is Double -> putDouble(key, value)
                    is ReadableMap -> putBundle(key, toBundle(value))
                    else -> putString(key, value as String?)
                }
            }
        }
    }

    /** JS values from JSON: objects become maps, arrays arrays, numbers doubles. */
    fun fromJson(value: Any?): Any? = when (value) {
        null, JSONObject.NULL -> null
        is JSONObject -> WritableMap().apply { value.keys().forEach { map[it] = fromJson(value.get(it)) } }
        is JSONArray -> WritableArray().apply { for (i in 0 until value.length()) list.add(fromJson(value.get(i))) }
        is Number -> value.toDouble()
        else -> value
    }

    fun toJson(value: Any?): Any = when (value) {
        null -> JSONObject.NULL
        is ReadableMap -> JSONObject().apply { value.map.forEach { (k, v) -> put(k, toJson(v)) } }
        is ReadableArray -> JSONArray(value.list.map(::toJson))
        else -> value
    }
}
