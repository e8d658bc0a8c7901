/*
 * Exposes APIConfig to React Native JavaScript as "APIConfig": the environment is published as a
 * constant, and toggleEnvironment forwards to APIConfig, which exits the process.
 */
package com.velriren.cymelin.api

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class APIConfigModule(private val apiConfig: APIConfig, reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

    override fun hasConstants(): Boolean = true

    override fun getName(): String = "APIConfig"

    /**
     * Read once when the module loads, so it stays fixed until restart.
     */
    override fun getConstants(): Map<String, Any> {
        val constants = HashMap<String, Any>()
        constants["environment"] = apiConfig.environment
        return constants
    }

    @ReactMethod
    fun toggleEnvironment() {
        apiConfig.toggleEnvironment()
    }
}
