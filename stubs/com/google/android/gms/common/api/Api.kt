/* Stand-in for Play services' scopes and API errors. */
package com.google.android.gms.common.api

data class Scope(val scopeUri: String)

class ApiException(val statusCode: Int) : Exception("Google sign-in status $statusCode")
