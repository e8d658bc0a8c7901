/*
 * Stand-in for React Native's host: ReactActivity builds the listed packages' native modules, with
 * itself as the current activity, and calls them by name as the bridge does for JS.
 */
package com.facebook.react

import android.app.*
import android.content.Intent
import android.os.Bundle
import com.facebook.react.bridge.*
import com.facebook.react.uimanager.ViewManager
import org.json.JSONArray

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>
    fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
}

abstract class ReactNativeHost(val application: Application) {
    abstract fun getPackages(): List<ReactPackage>
}

open class ReactActivity : Activity() {
    lateinit var reactContext: ReactApplicationContext
    /** Every listed package's native modules, by the name JS finds them under. */
    val modules = LinkedHashMap<String, NativeModule>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        reactContext = ReactApplicationContext(applicationContext).also { it.currentActivity = this }
        (application as ReactApplication).reactNativeHost.getPackages()
            .flatMap { it.createNativeModules(reactContext) }
            .forEach { modules[it.getName()] = it }
        modules.values.forEach { it.initialize() }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        reactContext.onActivityResult(this, requestCode, resultCode, data)
    }

    override fun onDestroy() {
        modules.values.forEach { it.onCatalystInstanceDestroy() }
        super.onDestroy()
    }

    /**
     * Calls the module's @ReactMethod with the JS arguments (a JSON array), supplying the Promise
     * as the bridge does; null when the method takes none.
     */
    fun call(module: String, method: String, args: String): HostPromise? {
        val target = modules[module] ?: throw IllegalArgumentException("no native module $module")
        val function = target.javaClass.methods.first { it.name == method && it.isAnnotationPresent(ReactMethod::class.java) }
        val values = JSONArray(args)
        val promise = HostPromise()
        val arguments = function.parameterTypes.mapIndexed { i, type ->
            if (type == Promise::class.java) promise else Arguments.fromJson(values.opt(i))
        }
        function.invoke(target, *arguments.toTypedArray())
        return promise.takeIf { Promise::class.java in function.parameterTypes }
    }
}
