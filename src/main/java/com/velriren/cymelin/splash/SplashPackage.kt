/*
 * Registers SplashModule as this package's only native module, created for the React application
 * context supplied. No view managers are provided, so createViewManagers returns an empty list
 * that cannot be modified despite its MutableList type.
 */
package com.velriren.cymelin.splash

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class SplashPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext): MutableList<ViewManager<View, ReactShadowNode<*>>> = Collections.emptyList()

  override fun createNativeModules(reactContext: ReactApplicationContext): MutableList<NativeModule> = mutableListOf(
      SplashModule(reactContext)
  )
}
