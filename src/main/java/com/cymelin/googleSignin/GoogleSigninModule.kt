package com.cymelin.googleSignin

import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap

class GoogleSigninModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context) {
  /**
   * JS finds this module by this exact name, so renaming it breaks the JS calls.
   */
  override fun getName() = "RNGoogleSignin";

  @ReactMethod
  fun playServicesAvailable(showPlayServicesUpdateDialog: Boolean, promise: Promise) {}

  @ReactMethod
  fun configure(config: ReadableMap, promise: Promise) {}

  @ReactMethod
  fun getCurrentUser(promise: Promise) {}

  @ReactMethod
  fun signIn(promise: Promise) {}

  @ReactMethod
  fun signInSilently(promise: Promise) {}

  @ReactMethod
  fun isSignedIn(promise: Promise) {}

  @ReactMethod
  fun getTokens(promise: Promise) {}

  /**
   * Only method here whose token and promise may be null from JS.
   */
  @ReactMethod
  fun clearCachedAccessToken(tokenToClear: String?, promise: Promise?) {}

  @ReactMethod
  fun signOut(promise: Promise) {}

  @ReactMethod
  fun revokeAccess(promise: Promise) {}
}
