/*
 * Bridges a Cognito user pool to React Native JavaScript, exposing sign-in, sign-up, confirmation,
 * password reset and session checks as promise-based methods. Each bridge method calls the pool or
 * a user, and settles its promise from the SDK callback. A successful session starts a main-thread
 * timer that refreshes the token about five minutes before the access token expires. Each refresh
 * emits an update event to JavaScript and schedules the next one, so the cycle continues from that
 * one timer and runnable. JavaScript learns the event names from the constants this module
 * exports.
 */
package com.velriren.cymelin.auth

import android.os.Handler
import android.os.Looper
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoDevice
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserAttributes
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserCodeDeliveryDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserSession
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.AuthenticationDetails
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ChallengeContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.ForgotPasswordContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.continuations.MultiFactorAuthenticationContinuation
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.AuthenticationHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.ForgotPasswordHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.GenericHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.SignUpHandler
import com.amazonaws.mobileconnectors.cognitoidentityprovider.handlers.VerificationHandler
import com.amazonaws.services.cognitoidentityprovider.model.NotAuthorizedException
import com.amazonaws.services.cognitoidentityprovider.model.SignUpResult
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.modules.core.DeviceEventManagerModule
import com.velriren.cymelin.api.APIConfig
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Calendar
import java.util.GregorianCalendar

@Suppress("unused")
class AuthModule(private val apiConfig: APIConfig, reactContext: ReactApplicationContext) : ReactContextBaseJavaModule(reactContext)
{
    /**
     * Built on first use from the pool id, client id and region in apiConfig, with no client
     * secret; every method after that shares this one pool and its current user.
     */
    private val userPool by lazy { CognitoUserPool(reactApplicationContext, apiConfig.poolId, apiConfig.clientId, null, apiConfig.region) }

    companion object {
        /** Event name when user's login token has been updated. Fired shortly before expiration. */
        private const val UPDATE_TOKEN = "update_token"
        /** Failed attempt at updating token. */
        private const val UPDATE_TOKEN_FAILURE = "update_token_failure"
        /** Key of the token in the data of the update event. */
        private const val TOKEN = "token"
        private const val SIGN_IN_SUCCESS = "sign_in_success"
        private const val SIGN_IN_FAILURE = "sign_in_failure"
        private const val SIGN_OUT_SUCCESS = "sign_out_success"
        private const val MESSAGE = "message"
        private const val BASE_URL = "base_url"
        private const val INVALID_TOKEN_ERROR_CODE = 999
        private const val INVALID_CREDENTIALS_ERROR_CODE = 401
        private const val IS_SIGNED_IN = "is_signed_in"
    }

    /**
     * Main-looper handler, so scheduled refreshes start on the main thread.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    /**
     * One shared runnable instance, so removeCallbacks in beginRefreshingToken and
     * onCatalystInstanceDestroy can cancel a pending refresh by identity.
     */
    private val timerRunnable = Runnable { refreshToken() }

    /**
     * Maps each event and key name to itself, so JavaScript reads the exact strings used by
     * sendEvent and the event payloads instead of repeating them.
     */
    override fun getConstants(): Map<String, Any>? {
        val constants = HashMap<String, Any>()
        constants[UPDATE_TOKEN] = UPDATE_TOKEN
        constants[UPDATE_TOKEN_FAILURE] = UPDATE_TOKEN_FAILURE
        constants[TOKEN] = TOKEN
        constants[SIGN_IN_SUCCESS] = SIGN_IN_SUCCESS
        constants[SIGN_IN_FAILURE] = SIGN_IN_FAILURE
        constants[SIGN_OUT_SUCCESS] = SIGN_OUT_SUCCESS
        constants[MESSAGE] = MESSAGE
        constants[BASE_URL] = BASE_URL
        constants[IS_SIGNED_IN] = IS_SIGNED_IN
        return constants
    }

    /**
     * Starts the refresh cycle at module start-up: if the pool already has a valid stored user,
     * refreshToken fetches its session, emits a token and schedules the next refresh.
     */
    override fun initialize() {
        // initialization that requires the reactContext should be done here
        refreshToken()
    }

    /**
     * Drops any pending refresh so the timer cannot fire after the bridge is torn down.
     */
    override fun onCatalystInstanceDestroy() {
        handler.removeCallbacks(timerRunnable)
    }

    /**
     * Emits on the device event emitter; data may be null, as the sign-out event carries no
     * payload.
     */
    private fun sendEvent(eventName: String, data: WritableMap?)
    {
        reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit(eventName, data)
    }

    @ReactMethod
    fun signIn(username: String?, password: String?, promise: Promise)
    {
        // Blank or null credentials are rejected before any network call, using the same
        // error-code helper as SDK failures so JavaScript sees one error shape.
        if(username.isNullOrBlank() || password.isNullOrBlank())
        {
            val exception = NotAuthorizedException("Invalid username or password")
            promise.reject(exception.cognitoAuthErrorCode(), exception)
        }
        else
        {
            userPool.getUser(username)?.getSessionInBackground(object: AuthenticationHandler
            {
                // The SDK asks for credentials here; the password captured from the signIn call is
                // passed with an empty validation-data map, and continueTask resumes the sign-in.
                override fun getAuthenticationDetails(continuation: AuthenticationContinuation, userId: String?)
                {
                    val details = AuthenticationDetails(userId, password, HashMap())
                    continuation.setAuthenticationDetails(details)
                    continuation.continueTask()
                }

                // MFA is not handled, so this routes to onFailure and rejects the promise.
                override fun getMFACode(continuation: MultiFactorAuthenticationContinuation)
                {
                    onFailure(NotAuthorizedException("Multi-factor authentication is not supported"))
                }

                override fun onSuccess(userSession: CognitoUserSession, newDevice: CognitoDevice?)
                {
                    // Only a valid session starts the refresh timer; the promise resolves with the
                    // signed-in state and the session's username.
                    if(userSession.isValid)
                    {
                        beginRefreshingToken(userSession)
                        val wm = Arguments.createMap()
                        wm.putString("state", "SignedIn")
                        wm.putString("userId", userSession.username)
                        promise.resolve(wm)
                    }
                    else
                    {
                        val error = NotAuthorizedException("Invalid session")
                        promise.reject(error.cognitoAuthErrorCode(), error)
                    }

                }

                override fun onFailure(exception: Exception?)
                {
                    promise.reject(exception?.cognitoAuthErrorCode(), exception)
                }

                // Any other challenge, such as a required new password, ends the sign-in as a
                // rejection naming the challenge.
                override fun authenticationChallenge(continuation: ChallengeContinuation)
                {
                    onFailure(NotAuthorizedException("Unsupported challenge ${continuation.challengeName}"))
                }
            })
        }
    }

    @ReactMethod
    fun signInWithTokenServiceCredentials(userId: String, accessToken: String, refreshToken: String, idToken: String, promise: Promise)
    {
        // Stores tokens issued elsewhere for this user, then answers through isSignedIn so the
        // result has the same shape as that method; the refresh timer is not started here.
        userPool.injectUserCredentials(reactApplicationContext, userId, accessToken, refreshToken, idToken)
        isSignedIn(promise)
    }

    @ReactMethod
    fun signOut(promise: Promise)
    {
        // The event is sent and the promise resolved whether or not there was a current user to
        // sign out.
        userPool.currentUser?.signOutBetter(reactApplicationContext, userPool)

        sendEvent(SIGN_OUT_SUCCESS, null)

        val wm = Arguments.createMap()
        wm.putString("state", "SignedOut")
        promise.resolve(wm)
    }


    @ReactMethod
    fun signUp(firstName: String, lastName: String, username: String, email: String, password: String, promise: Promise)
    {
        val userAttributes = CognitoUserAttributes()
        userAttributes.addAttribute("email", email)
        userAttributes.addAttribute("given_name", firstName)
        userAttributes.addAttribute("family_name", lastName)
        // The website attribute is filled with the app's package name rather than a user-supplied
        // value.
        userAttributes.addAttribute("website", currentActivity!!.applicationContext.packageName)
        userPool.signUp(username, password, userAttributes, HashMap(), object: SignUpHandler {
            override fun onSuccess(user: CognitoUser, signUpResult: SignUpResult?)
            {
                // Resolves with no data, so the caller does not learn from this result whether the
                // account still needs confirmation.
                promise.resolve(null)
            }
            override fun onFailure(exception: Exception?)
            {
                promise.reject(exception?.cognitoAuthErrorCode(), exception)
            }
        })
    }

    @ReactMethod
    fun getAuthClientConfig(promise: Promise)
    {
        val result = Arguments.createMap()
        result.putString("clientId", apiConfig.clientId)
        promise.resolve(result)
    }

    @ReactMethod
    fun authStatus(promise: Promise)
    {
        // Resolves with a state map like signIn and signOut; only the signed-in branch carries
        // userId.
        if (userPool.currentUser.isCurrentUserSignedIn(reactApplicationContext, userPool))
        {
            val wm = Arguments.createMap()
            wm.putString("state", "SignedIn")
            wm.putString("userId", userPool.currentUser.userId)
            promise.resolve(wm)
        }
        else
        {
            val wm = Arguments.createMap()
            wm.putString("state", "SignedOut")
            promise.resolve(wm)
        }
    }

    @ReactMethod
    fun forgotPassword(username: String, clientMetadata: ReadableMap?, promise: Promise) {
        // Client metadata from JavaScript is flattened to a string map; a null map sends an empty
        // one.
        userPool.getUser(username).forgotPassword(clientMetadata.toStringMap(), object : ForgotPasswordHandler {
            override fun onSuccess() {
                promise.resolve(null)
            }
            override fun onFailure(exception: Exception?) {
                promise.reject(exception?.cognitoAuthErrorCode(), exception)
            }
            // The promise settles here, once the code has been sent, with where it went; the
            // caller then finishes the reset through confirmPasswordReset.
            override fun getResetCode(continuation: ForgotPasswordContinuation?) {
                val deliveryDetails = Arguments.createMap()
                deliveryDetails.putString("type", continuation?.parameters?.attributeName ?: "unknown")
                deliveryDetails.putString("destination", continuation?.parameters?.destination ?: "unknown")
                val result = Arguments.createMap()
                result.putMap("deliveryDetails", deliveryDetails)
                promise.resolve(result)
            }
        })
    }

    @ReactMethod
    fun confirmPasswordReset(username: String, code: String, newPassword: String, promise: Promise) {
        userPool.getUser(username).confirmPassword(code, newPassword, object : ForgotPasswordHandler {
            // Left empty because the code is supplied directly in this call.
            override fun getResetCode(continuation: ForgotPasswordContinuation?) {}
            override fun onSuccess() {
                promise.resolve(null)
            }
            override fun onFailure(exception: Exception?) {
                promise.reject(exception?.cognitoAuthErrorCode(), exception)
            }
        })
    }

    @ReactMethod
    fun confirmSignUp(username: String, code: String, promise: Promise) {
        // The false argument is the SDK's forced-alias-creation flag, so alias creation is not
        // forced.
        userPool.getUser(username).confirmSignUp(code, false, object : GenericHandler {
            override fun onSuccess() {
                promise.resolve(null)
            }
            override fun onFailure(exception: Exception?) {
                promise.reject(exception?.cognitoAuthErrorCode(), exception)
            }
        })
    }

    @ReactMethod
    fun resendConfirmation(username: String, promise: Promise) {
        userPool.getUser(username).resendConfirmationCode(object : VerificationHandler {
            override fun onSuccess(destination: CognitoUserCodeDeliveryDetails?) {
                // Resolves with the delivery destination string, or null if the SDK gives no
                // details.
                promise.resolve(destination?.destination)
            }
            override fun onFailure(exception: Exception?) {
                promise.reject(exception?.cognitoAuthErrorCode(), exception)
            }
        })
    }


    @ReactMethod
    fun isSignedIn(promise: Promise)
    {
        // This shortest signed-out result has only isSignedIn and token; the other signed-out
        // branches also null the remaining token fields.
        fun resolveNotSignedIn()
        {
            promise.resolve(Arguments.createMap().apply { putBoolean("isSignedIn", false); putString("token", null) })
        }
        // A null current user counts as signed out without any session lookup.
        val isSignedIn = userPool.currentUser?.isValid(reactApplicationContext, userPool) ?: false
        if(isSignedIn)
        {
            // getSession runs on the calling thread, so the callbacks below settle the promise
            // before this call returns.
            userPool.currentUser?.getSession(object : AuthenticationHandler {

                override fun onSuccess(session: CognitoUserSession?, newDevice: CognitoDevice?) {
                    promise.resolve(Arguments.createMap().apply {
                        putBoolean("isSignedIn", true)
                        putString("token", session?.accessToken?.jwtToken ?: "")
                        putString("idToken", session?.idToken?.jwtToken ?: "")
                        putString("refreshToken", session?.refreshToken?.token)
                        // Expiration is sent as epoch milliseconds in a double, since the bridge
                        // map has no long type; a missing id token gives 0.0.
                        putDouble("tokenExpiration", session?.idToken?.expiration?.time?.toDouble() ?: 0.0)
                    })
                }

                // The SDK asks for credentials when the cached tokens cannot be refreshed; instead
                // of continuing, this resolves as signed out and returns the user id so the caller
                // can prompt for that user.
                override fun getAuthenticationDetails(
                        continuation: AuthenticationContinuation?,
                        userId: String?
                ) {
                    // Session is expired; the user has to sign in again.
                    promise.resolve(Arguments.createMap().apply {
                        putBoolean("isSignedIn", false)
                        putString("token", null)
                        putString("idToken", null)
                        putString("refreshToken", null)
                        putDouble("tokenExpiration", 0.0)
                        putString("expiredSessionUserId", userId)
                    })
                }

                override fun getMFACode(continuation: MultiFactorAuthenticationContinuation?) {
                }

                override fun authenticationChallenge(continuation: ChallengeContinuation?) {
                }

                override fun onFailure(exception: Exception?) {
                    // Failures resolve rather than reject, reporting signed out plus the exception
                    // class, message and a printed stack trace as text.
                    promise.resolve(Arguments.createMap().apply {
                        putBoolean("isSignedIn", false)
                        putString("token", null)
                        putString("idToken", null)
                        putString("refreshToken", null)
                        putDouble("tokenExpiration", 0.0)
                        putString("errorType", exception?.javaClass?.name)
                        putString("errorMessage", exception?.message)
                        putString("errorStack", StringWriter().also { exception?.printStackTrace(PrintWriter(it)) }.toString())
                    })
                }
            })
        }
        else
        {
            resolveNotSignedIn()
        }
    }

    /**
     * The name under which JavaScript finds this module among the native modules.
     */
    override fun getName(): String
    {
        return "AuthManager"
    }

    /**
     * Tells the bridge to read getConstants.
     */
    override fun hasConstants(): Boolean
    {
        return true
    }


    // Helper functions //

    private fun ReadableMap?.toStringMap(): Map<String, String>{
        // A null map gives an empty result; otherwise each key is copied, and a null value becomes
        // the text "null" through toString.
        this ?: return emptyMap()
        val keysIterator = keySetIterator()
        val hashMap = HashMap<String, String>()
        while (keysIterator.hasNextKey()) {
            val key = keysIterator.nextKey()
            hashMap[key] = getString(key).toString()
        }
        return hashMap
    }

    /**
     * Schedules the next refresh from the access token's expiration time; internal so other code
     * in the module can restart the cycle.
     */
    internal fun beginRefreshingToken(userSession: CognitoUserSession)
    {
        // Cancelling first keeps at most one refresh pending, even when signIn and refreshToken
        // both call this.
        handler.removeCallbacks(timerRunnable)
        // 5 minute threshold before expiration
        val fiveMinuteLookAhead = GregorianCalendar()
        fiveMinuteLookAhead.add(Calendar.MINUTE, 5)
        val refresh = GregorianCalendar()
        refresh.timeInMillis = userSession.accessToken.expiration.time
        // For example, at 10:00 a token expiring at 10:03 is before the 10:05 look-ahead, so the
        // refresh is posted to run right away.
        if(refresh.before(fiveMinuteLookAhead))
        {
            // Expires within five minutes: refresh right away.
            handler.post(timerRunnable)
        }
        else
        {
            // A token expiring at 10:30, checked at 10:00, gives a refresh time of 10:25 and a
            // delay of 25 minutes, 1,500,000 ms.
            refresh.add(Calendar.MINUTE, -5) // minus 5 minutes
            handler.postDelayed(timerRunnable, refresh.timeInMillis - System.currentTimeMillis())
        }
    }

    /**
     * Refreshes only when a current user exists and is valid; otherwise nothing runs and no
     * further refresh is scheduled.
     */
    private fun refreshToken()
    {
        userPool.currentUser?.let {
            if(it.isValid(reactApplicationContext, userPool))
            {
                it.getSessionInBackground(object: AuthenticationHandler
                {
                    // No credentials are supplied here, so a session that needs a fresh sign-in
                    // produces neither an update event nor a reschedule.
                    override fun getAuthenticationDetails(continuation: AuthenticationContinuation, userID: String?) {
                        // deliberately unused
                    }
                    override fun getMFACode(continuation: MultiFactorAuthenticationContinuation) {
                        // deliberately unused
                    }
                    override fun onSuccess(userSession: CognitoUserSession, newDevice: CognitoDevice?) {
                        val wm = Arguments.createMap()
                        wm.putString(TOKEN, userSession.accessToken.jwtToken)
                        // notify client
                        sendEvent(UPDATE_TOKEN, wm)
                        // Rescheduling from the new session is what keeps the cycle going after
                        // each refresh.
                        beginRefreshingToken(userSession)
                    }
                    override fun authenticationChallenge(continuation: ChallengeContinuation) {
                        // deliberately unused
                    }
                    // Reports the failure to JavaScript; nothing is rescheduled, so refreshing
                    // stops until beginRefreshingToken runs again, as after a successful signIn.
                    override fun onFailure(exception: Exception) {
                        val wm = Arguments.createMap()
                        wm.putString(MESSAGE, exception.message)
                        sendEvent(UPDATE_TOKEN_FAILURE, wm)
                    }
                })
            }
        }
    }
}
