/* Stand-in for Play services' access tokens: made at random per account and scopes, kept until cleared or revoked. */
package com.google.android.gms.auth

import android.accounts.Account
import android.content.Context
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object GoogleAuthUtil {
    private val tokens = ConcurrentHashMap<Pair<String, String>, String>()

    fun getToken(context: Context, account: Account, scope: String): String =
        tokens.getOrPut(account.name to scope) { UUID.randomUUID().toString() }

    fun clearToken(context: Context, token: String) {
        tokens.values.remove(token)
    }

    internal fun revoke(account: Account) {
        tokens.keys.removeIf { it.first == account.name }
    }
}
