/* Stand-in for Play services' sign-in: the device's com.google accounts; the screen's result names the pick. */
package com.google.android.gms.auth.api.signin

import android.accounts.*
import android.content.*
import android.net.Uri
import com.google.android.gms.auth.GoogleAuthUtil
import com.google.android.gms.common.api.*
import com.google.android.gms.tasks.Task
import java.util.UUID

private const val SIGN_IN_REQUIRED = 4
private const val SIGN_IN_FAILED = 12500
private const val SIGN_IN_CANCELLED = 12501

data class GoogleSignInOptions(
    val scopes: Set<Scope>,
    val idTokenClientId: String? = null,
    val serverAuthCodeClientId: String? = null
) {
    class Builder(private var options: GoogleSignInOptions) {
        fun requestEmail() = apply { options = options.copy(scopes = options.scopes + Scope("email")) }
        fun requestIdToken(serverClientId: String) = apply { options = options.copy(idTokenClientId = serverClientId) }
        fun requestServerAuthCode(serverClientId: String) = apply { options = options.copy(serverAuthCodeClientId = serverClientId) }
        fun requestScopes(scope: Scope) = apply { options = options.copy(scopes = options.scopes + scope) }
        /**
         * This is ignored here, so sign-in isn't limited to the hosted domain, as it is in Play
         * services.
         */
        fun setHostedDomain(hostedDomain: String) = this
        /**
         * This is ignored here, whereas Play services uses it to pick that device account.
         */
        fun setAccountName(accountName: String) = this
        fun build() = options
    }

    companion object {
        @JvmField val DEFAULT_SIGN_IN = GoogleSignInOptions(setOf(Scope("openid"), Scope("profile")))
    }
}

class GoogleSignInAccount(val account: Account, val grantedScopes: Set<Scope>, val idToken: String?, val serverAuthCode: String?) {
    val email: String get() = account.name
    /**
     * This is derived from the email's hash here, rather than Play services' stable Google account
     * id.
     */
    val id: String get() = Integer.toUnsignedString(account.name.hashCode())
    /**
     * These profile fields are always null here, whereas Play services fills them from the Google
     * profile.
     */
    val displayName: String? = null
    val givenName: String? = null
    val familyName: String? = null
    val photoUrl: Uri? = null
}

class GoogleSignInClient(private val context: Context, private val options: GoogleSignInOptions) {
    val signInIntent: Intent
        get() = Intent("com.google.android.gms.auth.GOOGLE_SIGN_IN").setPackage("com.google.android.gms")
            .also { GoogleSignIn.asking = this }

    fun silentSignIn(): Task<GoogleSignInAccount> =
        GoogleSignIn.signedIn?.let { Task.success(grant(it.account)) } ?: Task.failure(ApiException(SIGN_IN_REQUIRED))

    fun signOut(): Task<Void> = Task.success<Void>(null).also { GoogleSignIn.signedIn = null }

    fun revokeAccess(): Task<Void> {
        GoogleSignIn.signedIn?.let { GoogleAuthUtil.revoke(it.account) }
        return signOut()
    }

    /** The person's pick on the sign-in screen: one of the device's Google accounts. */
    internal fun pick(name: String?): Task<GoogleSignInAccount> {
        name ?: return Task.failure(ApiException(SIGN_IN_CANCELLED))
        val account = AccountManager.get(context).getAccountsByType("com.google")
            .firstOrNull { it.name == name }
            ?: return Task.failure(ApiException(SIGN_IN_FAILED))
        return Task.success(grant(account))
    }

    private fun grant(account: Account) = GoogleSignInAccount(
        account, options.scopes,
        options.idTokenClientId?.let { UUID.randomUUID().toString() },
        options.serverAuthCodeClientId?.let { UUID.randomUUID().toString() }
    ).also { GoogleSignIn.signedIn = it }
}

object GoogleSignIn {
    /** Who is signed in to the app, as Play services keeps it. */
    internal var signedIn: GoogleSignInAccount? = null
    /** The client whose sign-in screen is showing. */
    internal var asking: GoogleSignInClient? = null

    fun getClient(context: Context, options: GoogleSignInOptions) = GoogleSignInClient(context, options)

    fun getLastSignedInAccount(context: Context) = signedIn

    fun getSignedInAccountFromIntent(data: Intent?) = asking!!.pick(data?.getStringExtra(AccountManager.KEY_ACCOUNT_NAME))
}
