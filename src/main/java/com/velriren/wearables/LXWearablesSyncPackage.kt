/*
 * Plugs the wearables sync bridge module into React Native as a package with no view managers.
 */
package com.velriren.wearables

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

/**
 * Registers LXWearablesSyncModule with React Native; it adds no views.
 */
class LXWearablesSyncPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<View, ReactShadowNode<*>>> =
            Collections.emptyList()

    /**
     * Each call builds a new LXWearablesSyncModule bound to the React context it is given.
     */
    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> = arrayListOf(
            LXWearablesSyncModule(reactContext)
    )
}
