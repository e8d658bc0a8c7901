/*
 * Works directly on the Cognito SDK's on-device token cache. It injects tokens obtained elsewhere
 * so the pool treats the user as signed in, checks cached entries to judge sign-in state, and
 * clears the last-user marker after sign-out. Keys follow
 * CognitoIdentityProvider.<clientId>.<suffix>, so these functions and the SDK must agree on
 * clientId and the store name.
 */
package com.velriren.cymelin.auth

import android.content.Context
import com.amazonaws.AmazonServiceException
import com.amazonaws.internal.keyvaluestore.AWSKeyValueStore
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUser
import com.amazonaws.mobileconnectors.cognitoidentityprovider.CognitoUserPool

/**
 * Writes the refresh, ID and access tokens under user-scoped keys, then records userId as the last
 * authenticated user; existing entries are overwritten.
 */
fun CognitoUserPool.injectUserCredentials(
    context: Context,
    userId: String,
    accessToken: String,
    refreshToken: String,
    idToken: String
) {
    val cacheKeyPrefix = "CognitoIdentityProvider." + clientId
    val lastUserKey = "$cacheKeyPrefix.LastAuthUser"
    val refreshTokenKey = "$cacheKeyPrefix.$userId.refreshToken"
    val accessTokenKey = "$cacheKeyPrefix.$userId.accessToken"
    val idTokenKey = "$cacheKeyPrefix.$userId.idToken"
    val store = getAWSKeyValueStore(context)

    // Add the credentials to the cache
    store.put(refreshTokenKey, refreshToken)
    store.put(idTokenKey, idToken)
    store.put(accessTokenKey, accessToken)
    store.put(lastUserKey, userId)
}

/**
 * Needs only a non-blank userId and a stored last-user entry, whichever user it names; unlike
 * isCurrentUserSignedIn, no refresh token is required.
 */
fun CognitoUser.isValid(context: Context, userPool: CognitoUserPool): Boolean {
    val userId = this.userId
    val hasUserId = userId != null && !userId.isBlank()
    val store = getAWSKeyValueStore(context)
    val lastUserKey = "CognitoIdentityProvider.${userPool.clientId}.LastAuthUser"
    return hasUserId && store.contains(lastUserKey)
}

fun CognitoUser.isCurrentUserSignedIn(context: Context, userPool: CognitoUserPool): Boolean {
    val userId = this.userId
    val hasUserId = userId != null && !userId.isBlank()
    val store = getAWSKeyValueStore(context)
    val lastUserKey = "CognitoIdentityProvider.${userPool.clientId}.LastAuthUser"
    val refreshTokenKey ="CognitoIdentityProvider.${userPool.clientId}.${this.userId}.refreshToken"
    return hasUserId &&
            store.contains(lastUserKey) &&
            store.contains(refreshTokenKey)
}

/**
 * After the SDK's signOut, removes the LastAuthUser key, so isValid and isCurrentUserSignedIn then
 * return false.
 */
fun CognitoUser.signOutBetter(context: Context, userPool: CognitoUserPool) {
    signOut()
    val store = getAWSKeyValueStore(context)
    val lastUserKey = "CognitoIdentityProvider.${userPool.clientId}.LastAuthUser"
    if (store.contains(lastUserKey))
        store.remove(lastUserKey)
}

/**
 * Returns UnknownAuthorizationErrorException for non-service exceptions and for a null errorCode.
 */
fun Exception.cognitoAuthErrorCode(): String {
    return if (this is AmazonServiceException) {
        this.errorCode ?: "UnknownAuthorizationErrorException"
    } else {
        "UnknownAuthorizationErrorException"
    }

}

// The same store the Cognito SDK uses for its token cache
private fun getAWSKeyValueStore(context: Context): AWSKeyValueStore =
    AWSKeyValueStore(context, "CognitoIdentityProviderCache", true)
