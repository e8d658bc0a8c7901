/*
 * Registers one AuthModule, built from the shared APIConfig and the React context, as the only
 * native module; no view managers are provided.
 */
package com.velriren.cymelin.auth

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import com.velriren.cymelin.api.APIConfig
import java.util.Collections

class AuthPackage(private val apiConfig: APIConfig) : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> =
            Collections.emptyList()

    /**
     * A fresh AuthModule is created on each call with the current reactContext.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = arrayListOf(
            AuthModule(apiConfig, reactContext)
    )
}
