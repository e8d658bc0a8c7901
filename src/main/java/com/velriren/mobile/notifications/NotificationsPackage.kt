/*
 * Registers NotificationsModule as this package's single native module, creating it from the given
 * React application context. There are no custom views, so createViewManagers returns an empty
 * list; that list comes from Collections.emptyList and rejects changes despite its MutableList
 * type.
 */
package com.velriren.mobile.notifications

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class NotificationsPackage : ReactPackage {
    override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> {
        return Collections.emptyList()
    }

    override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> {
        return mutableListOf(NotificationsModule(reactContext))
    }
}
