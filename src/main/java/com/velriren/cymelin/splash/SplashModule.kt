/*
 * Lets JavaScript hide the splash screen through the "Splash" module's hide method, which invokes
 * the shared hideCallback with false. The call does nothing until native code assigns that
 * callback.
 */
package com.velriren.cymelin.splash

import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod

class SplashModule(reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext) {

  companion object {
    /**
     * Kept in the companion object, so one callback is shared by all module instances.
     */
    var hideCallback: ((Boolean) -> Unit)? = null
  }

  override fun getName() = "Splash"

  @ReactMethod
  fun hide() {
    hideCallback?.invoke(false)
  }
}
