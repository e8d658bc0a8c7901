/* Stand-in for Samsung's Health Data SDK (not served) and the Samsung Health app behind it. */
package com.samsung.android.sdk.healthdata

import android.app.Activity
import android.content.Context
import android.database.*
import android.os.*

/** Records by data type (with "start_time"), what the person allows, what the app may read. */
object SamsungHealth {
    val records = HashMap<String, MutableList<Map<String, Any?>>>()
    val personAllows = HashSet<String>()
    val granted = HashSet<String>()
}

class HealthConnectionErrorResult(val errorCode: Int)

class HealthDataStore(val context: Context, private val listener: ConnectionListener) {
    interface ConnectionListener {
        fun onConnected()
        fun onConnectionFailed(error: HealthConnectionErrorResult)
        fun onDisconnected()
    }

    fun connectService() {
        // This always reports a connection and never calls onConnectionFailed, whereas the real
        // store fails when Samsung Health is missing or must be updated.
        Handler(Looper.getMainLooper()).post(listener::onConnected)
    }
}

/** Samsung Health's answer, handed to the listener on the handler's thread. */
class HealthResultHolder<T>(private val handler: Handler, private val answer: () -> T) {
    fun interface ResultListener<T> {
        fun onResult(result: T)
    }

    fun setResultListener(listener: ResultListener<T>) {
        handler.post { listener.onResult(answer()) }
    }
}

class HealthPermissionManager(private val store: HealthDataStore) {
    enum class PermissionType { READ }

    data class PermissionKey(val dataType: String, val permissionType: PermissionType)

    class PermissionResult(val resultMap: Map<PermissionKey, Boolean>)

    fun isPermissionAcquired(keys: Set<PermissionKey>) = keys.associateWith { it.dataType in SamsungHealth.granted }

    /** Shows the permission screen over the activity; the person allows what personAllows holds. */
    fun requestPermissions(keys: Set<PermissionKey>, activity: Activity): HealthResultHolder<PermissionResult> {
        println("Samsung Health asks the person to allow reading ${keys.map { it.dataType }}")
        return HealthResultHolder(Handler(activity.mainLooper)) {
            keys.filter { it.dataType in SamsungHealth.personAllows }.forEach { SamsungHealth.granted.add(it.dataType) }
            PermissionResult(isPermissionAcquired(keys))
        }
    }
}

class HealthDataResolver(private val store: HealthDataStore, private val handler: Handler?) {
    class Filter(val accepts: (Map<String, Any?>) -> Boolean) {
        companion object {
            @JvmStatic
            fun greaterThanEquals(property: String, value: Long) = Filter { (it[property] as Number).toLong() >= value }
        }
    }

    class ReadRequest(val dataType: String, val filter: Filter?) {
        class Builder {
            private var dataType = ""
            private var filter: Filter? = null
            fun setDataType(type: String) = apply { dataType = type }
            fun setFilter(filter: Filter) = apply { this.filter = filter }
            fun build() = ReadRequest(dataType, filter)
        }
    }

    class ReadResult(val resultCursor: Cursor) {
        fun close() = resultCursor.close()
    }

    /** The type's records that pass the filter. */
    fun read(request: ReadRequest) = HealthResultHolder(handler ?: Handler(Looper.getMainLooper())) {
        // This read ignores granted, so records come back without read permission, whereas Samsung
        // Health refuses reads of data types the app holds no permission for.
        val records = SamsungHealth.records[request.dataType].orEmpty().filter { request.filter?.accepts?.invoke(it) ?: true }
        val columns = records.flatMap { it.keys }.distinct()
        ReadResult(MatrixCursor(columns.toTypedArray()).apply { records.forEach { r -> addRow(columns.map { r[it] }) } })
    }
}
