package com.cymelin.mobile.widget.event

import android.content.Intent
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class ExtensionManager(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * JS reaches this module by this name.
   */
  override fun getName() = "ExtensionManager"

  @ReactMethod
  fun getFastToEdit(promise: Promise) {
    // The widget opens the app to edit a fast by launching MainActivity with it in this extra.
    promise.resolve(currentActivity?.intent?.getStringExtra("fastToEdit"))
  }

  /**
   * No promise argument, so the JS caller gets no result back.
   */
  @ReactMethod
  fun sendEvent(event: ReadableMap) {
    // The widget runs in the home screen, so the event reaches it as a broadcast.
    reactApplicationContext.sendBroadcast(Intent(javaClass.packageName).putExtras(Arguments.toBundle(event)!!))
  }

}
