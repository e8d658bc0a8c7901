/*
 * Registers GoogleSigninModule with React Native as this package's only native module and supplies
 * no view managers. createNativeModules builds a new module instance for each React application
 * context it is given.
 */
package com.cymelin.googleSignin

import android.view.View
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ReactShadowNode
import com.facebook.react.uimanager.ViewManager
import java.util.Collections

class GoogleSigninPackage : ReactPackage {
  override fun createViewManagers(reactContext: ReactApplicationContext) = Collections.emptyList<ViewManager<View, ReactShadowNode<*>>>()

  override fun createNativeModules(reactContext: ReactApplicationContext) =
    mutableListOf<NativeModule>(
      GoogleSigninModule(reactContext)
    )
}
