/*
 * Bridges Google Sign-In on Android to JavaScript as the native module "RNGoogleSignin", and each
 * exposed method settles the Promise it receives. configure builds the GoogleSignInClient that
 * signIn, signInSilently, signOut and revokeAccess need, and those reject with NOT_CONFIGURED
 * until it has run. Interactive sign-in starts an activity and keeps its promise in pendingSignIn
 * until onActivityResult gets the matching request code. Sign-in results and the current user go
 * through userInfo into one map shape, while getTokens and clearCachedAccessToken run their
 * blocking GoogleAuthUtil calls on new threads.
 */
package com.cymelin.googleSignin

import android.app.Activity
import android.content.Intent
import com.facebook.react.bridge.ActivityEventListener
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.common.api.Scope
import com.google.android.gms.tasks.Task

class GoogleSigninModule(context: ReactApplicationContext) : ReactContextBaseJavaModule(context), ActivityEventListener {
  companion object {
    /**
     * Request code given to startActivityForResult; onActivityResult returns early for any other
     * code.
     */
    private const val RC_SIGN_IN = 9001
    /**
     * Request code given to the Play services error dialog.
     */
    private const val RC_PLAY_SERVICES = 2404
    private const val PLAY_SERVICES_NOT_AVAILABLE = "PLAY_SERVICES_NOT_AVAILABLE"
    private const val SIGN_IN_REQUIRED = "SIGN_IN_REQUIRED"
    private const val NOT_CONFIGURED = "NOT_CONFIGURED"
  }

  /**
   * Null until configure runs; each later configure call replaces it.
   */
  private var client: GoogleSignInClient? = null

  /**
   * Settled when the sign-in screen's result comes back.
   */
  private var pendingSignIn: Promise? = null

  init {
    // Registers this module so onActivityResult receives activity results from the React context.
    context.addActivityEventListener(this)
  }

  override fun getName() = "RNGoogleSignin";

  @ReactMethod
  fun playServicesAvailable(showPlayServicesUpdateDialog: Boolean, promise: Promise) {
    val availability = GoogleApiAvailability.getInstance()
    val status = availability.isGooglePlayServicesAvailable(reactApplicationContext)
    // Only SUCCESS resolves true; every other status ends in a rejection, whether or not a dialog
    // is shown.
    if (status == ConnectionResult.SUCCESS) return promise.resolve(true)
    val activity = currentActivity
    // The dialog needs all three: the caller asked for it, an activity exists to host it, and Play
    // services reports the error as user-resolvable.
    if (showPlayServicesUpdateDialog && activity != null && availability.isUserResolvableError(status)) {
      availability.getErrorDialog(activity, status, RC_PLAY_SERVICES)?.show()
    }
    promise.reject(PLAY_SERVICES_NOT_AVAILABLE, "Play services not available")
  }

  @ReactMethod
  fun configure(config: ReadableMap, promise: Promise) {
    // Starts from the default sign-in options and always asks for the email address.
    val builder = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail()
    // Both the ID token and, when offlineAccess is true, the server auth code are requested for
    // webClientId; without webClientId, offlineAccess has no effect.
    config.optString("webClientId")?.let { webClientId ->
      builder.requestIdToken(webClientId)
      if (config.hasKey("offlineAccess") && config.getBoolean("offlineAccess")) {
        builder.requestServerAuthCode(webClientId)
      }
    }
    if (config.hasKey("scopes")) {
      val scopes = config.getArray("scopes")!!
      // Each string in the array is added as its own requested Scope.
      for (i in 0 until scopes.size()) builder.requestScopes(Scope(scopes.getString(i)!!))
    }
    config.optString("hostedDomain")?.let { builder.setHostedDomain(it) }
    config.optString("accountName")?.let { builder.setAccountName(it) }
    // The promise resolves as soon as the client is built; no sign-in happens here.
    client = GoogleSignIn.getClient(reactApplicationContext, builder.build())
    promise.resolve(null)
  }

  @ReactMethod
  fun getCurrentUser(promise: Promise) {
    // Resolves null when no account is cached, otherwise the userInfo map.
    promise.resolve(GoogleSignIn.getLastSignedInAccount(reactApplicationContext)?.let { userInfo(it) })
  }

  @ReactMethod
  fun signIn(promise: Promise) {
    // When configured returns null it has already rejected the promise, so returning is enough.
    val client = configured(promise) ?: return
    // Only one sign-in promise is held at a time; onActivityResult settles it.
    pendingSignIn = promise
    currentActivity!!.startActivityForResult(client.signInIntent, RC_SIGN_IN)
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    // Results for other request codes, such as the Play services dialog, are left alone.
    if (requestCode != RC_SIGN_IN) return
    // getSignedInAccountFromIntent turns the returned intent into a task that settle resolves or
    // rejects, and clearing pendingSignIn keeps a later result from settling the same promise
    // again.
    pendingSignIn?.let { settle(GoogleSignIn.getSignedInAccountFromIntent(data), it) }
    pendingSignIn = null
  }

  @ReactMethod
  fun signInSilently(promise: Promise) {
    val client = configured(promise) ?: return
    // The silentSignIn task goes through the same settle as interactive sign-in, so both give the
    // same map or status-code rejection.
    settle(client.silentSignIn(), promise)
  }

  @ReactMethod
  fun isSignedIn(promise: Promise) {
    // Only checks for a cached account; nothing is fetched or refreshed.
    promise.resolve(GoogleSignIn.getLastSignedInAccount(reactApplicationContext) != null)
  }

  @ReactMethod
  fun getTokens(promise: Promise) {
    val account = GoogleSignIn.getLastSignedInAccount(reactApplicationContext)
      ?: return promise.reject(SIGN_IN_REQUIRED, "getTokens requires a user to be signed in")
    // GoogleAuthUtil blocks, so the access token is fetched off the main thread.
    Thread {
      try {
        // Granted scopes are joined with spaces after "oauth2:", so two scopes a and b give
        // "oauth2:a b".
        val scopes = account.grantedScopes.joinToString(" ") { it.scopeUri }
        val accessToken = GoogleAuthUtil.getToken(reactApplicationContext, account.account!!, "oauth2:$scopes")
        promise.resolve(Arguments.createMap().apply {
          // idToken comes from the cached account, accessToken from GoogleAuthUtil.
          putString("idToken", account.idToken)
          putString("accessToken", accessToken)
        })
      } catch (e: Exception) {
        // Any failure, including a null account.account thrown by the !! above, rejects with code
        // "getTokens".
        promise.reject("getTokens", e)
      }
    }.start()
  }

  @ReactMethod
  fun clearCachedAccessToken(tokenToClear: String?, promise: Promise?) {
    Thread {
      try {
        // A null token is skipped and the promise still resolves; if the promise is null the
        // outcome goes nowhere.
        tokenToClear?.let { GoogleAuthUtil.clearToken(reactApplicationContext, it) }
        promise?.resolve(null)
      } catch (e: Exception) {
        promise?.reject("clearCachedAccessToken", e)
      }
    }.start()
  }

  @ReactMethod
  fun signOut(promise: Promise) {
    // Without a client, configured has already rejected and the ?. chain stops before signOut.
    configured(promise)?.signOut()?.addOnCompleteListener { settle(it, promise) }
  }

  @ReactMethod
  fun revokeAccess(promise: Promise) {
    configured(promise)?.revokeAccess()?.addOnCompleteListener { settle(it, promise) }
  }

  /**
   * Rejects with NOT_CONFIGURED as a side effect when no client exists, so callers only need to
   * return on null.
   */
  private fun configured(promise: Promise): GoogleSignInClient? {
    if (client == null) promise.reject(NOT_CONFIGURED, "Call configure() first")
    return client
  }

  /**
   * An ApiException's status code, turned into a string, becomes the rejection code.
   */
  private fun settle(task: Task<GoogleSignInAccount>, promise: Promise) {
    try {
      promise.resolve(userInfo(task.getResult(ApiException::class.java)))
    } catch (e: ApiException) {
      promise.reject(e.statusCode.toString(), e.message)
    }
  }

  /**
   * The JVM name keeps this overload apart from the account overload, since both take a Task and
   * would otherwise share one JVM signature.
   */
  @JvmName("settleVoid")
  private fun settle(task: Task<Void>, promise: Promise) {
    // On failure the rejection code is the exception's simple class name.
    if (task.isSuccessful) promise.resolve(null) else promise.reject(task.exception?.javaClass?.simpleName, task.exception)
  }

  /**
   * Returns null for a missing key instead of calling getString on it.
   */
  private fun ReadableMap.optString(key: String) = if (hasKey(key)) getString(key) else null

  /**
   * Builds {user: {id, name, email, photo, familyName, givenName}, scopes: [...], idToken,
   * serverAuthCode}, storing null for fields the account lacks.
   */
  private fun userInfo(account: GoogleSignInAccount) = Arguments.createMap().apply {
    putMap("user", Arguments.createMap().apply {
      putString("id", account.id)
      putString("name", account.displayName)
      putString("email", account.email)
      putString("photo", account.photoUrl?.toString())
      putString("familyName", account.familyName)
      putString("givenName", account.givenName)
    })
    putArray("scopes", Arguments.createArray().apply { account.grantedScopes.forEach { pushString(it.scopeUri) } })
    putString("idToken", account.idToken)
    putString("serverAuthCode", account.serverAuthCode)
  }
}
