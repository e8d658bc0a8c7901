/*
 * Checks the Google sign-in bridge module end to end through Start's line interface. It covers
 * Play services availability, picking or cancelling an account, silent sign-in, token caching and
 * clearing, sign-out and revoke.
 */
package com.cymelin.googleSignin

import com.velriren.cymelin.Start
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GoogleSigninTest {
    private val start = Start()

    private fun js(method: String) = start.line("RNGoogleSignin.$method").trim()

    /**
     * Parses the JSON after the resolved prefix, so it expects the call to have resolved.
     */
    private fun json(method: String) = JSONObject(js(method).removePrefix("resolved "))

    /** signIn, answered on the sign-in screen by the person's pick; none cancels. */
    private fun signIn(pick: String) = js("signIn").also { start.line("device.pickGoogleAccount [$pick]") }

    /**
     * Each test starts with two accounts on the device, offline access and the drive scope
     * configured, and nobody signed in.
     */
    @Before
    fun configure() {
        start.line("""device.addGoogleAccount ["ann@gmail.com"]""")
        start.line("""device.addGoogleAccount ["bob@gmail.com"]""")
        js("""configure [{"webClientId":"web","offlineAccess":true,"scopes":["drive"]}]""")
        js("signOut")
    }

    @Test
    fun playServicesAvailable() {
        // With true, the call rejects while Play services are missing and shows a dialog; once the
        // package is installed, it resolves true.
        assertEquals("rejected PLAY_SERVICES_NOT_AVAILABLE: Play services not available", js("playServicesAvailable [true]"))
        assertTrue(ShadowDialog.getLatestDialog().isShowing)
        start.line("device.installPlayServices")
        assertEquals("resolved true", js("playServicesAvailable [false]"))
    }

    @Test
    fun signInResolvesThePickedAccountAndRejectsACancel() {
        // The first part prints nothing because signIn waits on the account picker. Picking nobody
        // settles it, and the output carries the pending name, giving RNGoogleSignin.signIn
        // rejected 12501 before the colon.
        assertEquals("RNGoogleSignin.signIn rejected 12501", start.line("RNGoogleSignin.signIn").trim() + start.line("device.pickGoogleAccount").substringBefore(':').trim())
        signIn("\"bob@gmail.com\"")
        val user = json("getCurrentUser")
        assertEquals("bob@gmail.com", user.getJSONObject("user").getString("email"))
        // The configured drive scope comes after openid, profile and email.
        assertEquals("""["openid","profile","email","drive"]""", user.getJSONArray("scopes").toString())
        assertTrue(user.has("idToken") && user.has("serverAuthCode"))
        assertEquals("resolved true", js("isSignedIn"))
    }

    @Test
    fun signInSilentlyNeedsAnEarlierSignIn() {
        assertEquals("rejected 4", js("signInSilently").substringBefore(':'))
        signIn("\"ann@gmail.com\"")
        assertEquals("ann@gmail.com", json("signInSilently").getJSONObject("user").getString("email"))
    }

    @Test
    fun getTokensBeforeAndAfterClearCachedAccessToken() {
        assertEquals("rejected SIGN_IN_REQUIRED", js("getTokens").substringBefore(':'))
        signIn("\"ann@gmail.com\"")
        val token = json("getTokens").getString("accessToken")
        // A second getTokens gives back the same token; a new one comes back only after
        // clearCachedAccessToken.
        assertEquals(token, json("getTokens").getString("accessToken"))
        js("""clearCachedAccessToken ["$token"]""")
        assertNotEquals(token, json("getTokens").getString("accessToken"))
    }

    @Test
    fun signOutAndRevokeAccess() {
        signIn("\"ann@gmail.com\"")
        // The pair is evaluated left to right, so getCurrentUser runs after signOut.
        assertEquals("resolved null" to "resolved null", js("signOut") to js("getCurrentUser"))
        signIn("\"ann@gmail.com\"")
        val token = json("getTokens").getString("accessToken")
        assertEquals("resolved null" to "resolved null", js("revokeAccess") to js("getCurrentUser"))
        signIn("\"ann@gmail.com\"")
        assertNotEquals(token, json("getTokens").getString("accessToken"))
    }
}
