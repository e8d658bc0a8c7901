package com.cymelin.mobile.widget.event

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
  }

  /**
   * No promise argument, so the JS caller gets no result back.
   */
  @ReactMethod
  fun sendEvent(event: ReadableMap) {
  }

}
