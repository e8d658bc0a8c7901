/*
 * Registers APIConfigModule with React Native, sharing the single APIConfig passed in, and
 * contributes no view managers.
 */
package com.velriren.cymelin.api

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class APIConfigPackage(private val apiConfig: APIConfig) : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> =
            Collections.emptyList()

    /**
     * Each call makes a new module for the given React context, all wrapping the same apiConfig.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = arrayListOf(
            APIConfigModule(apiConfig, reactContext)
    )
}
