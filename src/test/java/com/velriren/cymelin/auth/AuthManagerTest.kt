/*
 * Drives the auth bridge module through Start against the Cognito server that Start launches. It
 * covers sign-up codes, sign-in failures, the token refresh loop, status, token-service
 * credentials and password reset, and each test uses its own user names.
 */
package com.velriren.cymelin.auth

import android.os.Looper
import android.os.SystemClock
import com.velriren.cymelin.Start
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class AuthManagerTest {
    private val start = Start()

    private fun js(line: String) = start.line("AuthManager.$line").trim()

    /** How the call settled, up to the first ':' of the output's last line. */
    private fun code(line: String) = js(line).lines().last().substringBefore(':')

    /** The code that the Cognito stand-in printed, as the mail the person reads. */
    private fun mailed(output: String) = Regex("mailed to \\S+: (\\d+)").find(output)!!.groupValues[1]

    private fun signUp(name: String) = mailed(js("""signUp ["A","L","$name","$name@example.com","Secret1!"]"""))

    /**
     * Confirms with a fresh code, then expects the sign-in to resolve SignedIn with the name as
     * userId.
     */
    private fun signIn(name: String) {
        js("""confirmSignUp ["$name","${signUp(name)}"]""")
        assertEquals("""resolved {"state":"SignedIn","userId":"$name"}""", js("""signIn ["$name","Secret1!"]"""))
    }

    /**
     * The isSignedIn map holds token, refreshToken, idToken and tokenExpiration, which later tests
     * read.
     */
    private fun session() = JSONObject(js("isSignedIn").removePrefix("resolved "))

    @Test
    fun signUpConfirmAndResend() {
        val first = signUp("cara")
        // Only the username clashes here; the other fields differ.
        assertEquals("rejected UsernameExistsException", code("""signUp ["C","D","cara","c@x.com","Secret1!"]"""))
        val resent = js("""resendConfirmation ["cara"]""")
        assertTrue(resent.endsWith("resolved c***@example.com"))
        // After the resend the first code is rejected and the resent one is accepted.
        assertEquals("rejected CodeMismatchException", code("""confirmSignUp ["cara","$first"]"""))
        assertEquals("resolved null", js("""confirmSignUp ["cara","${mailed(resent)}"]"""))
    }

    @Test
    fun signInRejectsBlankWrongUnconfirmedAndMfaAndStartsTheRefreshLoop() {
        assertEquals("rejected UnknownAuthorizationErrorException", code("""signIn [" ",""]"""))
        signUp("dan")
        assertEquals("rejected UserNotConfirmedException", code("""signIn ["dan","Secret1!"]"""))
        start.line("""device.cognitoMfa ["kim"]""")
        js("""confirmSignUp ["kim","${signUp("kim")}"]""")
        // A confirmed user who needs MFA is rejected with the same generic error as a blank
        // sign-in.
        assertEquals("rejected UnknownAuthorizationErrorException", code("""signIn ["kim","Secret1!"]"""))
        signIn("eve")
        // This is the delay until the next main-looper task. With the default 3600-second lifetime
        // it is expected near 55 minutes, give or take one, which fits a refresh five minutes
        // before expiry.
        val refreshIn = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis() - SystemClock.uptimeMillis()
        assertEquals(55 * 60_000.0, refreshIn.toDouble(), 60_000.0)
        js("signOut")
        assertEquals("rejected NotAuthorizedException", code("""signIn ["eve","wrong"]"""))
    }

    @Test
    fun refreshLoopSendsFreshTokensThenTheFailure() {
        start.line("device.cognitoTokenLifetime [302]")
        // With a 302-second lifetime the same five-minute lead puts the refresh about 2 seconds
        // out, inside wait 3. The finally restores the server's shared settings for later tests.
        try {
            signIn("finn")
            val token = session().getString("token")
            val refreshed = start.line("wait 3").lines().first()
            // The first line has to be an update_token event carrying a token other than the
            // signed-in one.
            assertTrue(refreshed.startsWith("  event update_token ") && token !in refreshed)
            start.line("device.cognitoOutage [true]")
            // During the outage, the next refresh sends update_token_failure instead.
            assertTrue("  event update_token_failure " in start.line("wait 3"))
        } finally {
            start.line("device.cognitoTokenLifetime [3600]")
            start.line("device.cognitoOutage [false]")
        }
    }

    @Test
    fun initializeRefreshesACachedSessionAtStart() {
        signIn("gail")
        // A relaunch with a cached session sends update_token within one second.
        assertTrue((start.line("device.launch") + start.line("wait 1")).startsWith("  event update_token "))
    }

    @Test
    fun statusSignedInSignOutAndExpired() {
        signIn("hana")
        assertEquals("""resolved {"state":"SignedIn","userId":"hana"}""", js("authStatus"))
        // tokenExpiration is in epoch milliseconds, about one hour from now.
        assertEquals(System.currentTimeMillis() + 3_600_000.0, session().getDouble("tokenExpiration"), 60_000.0)
        assertEquals("resolved {\"state\":\"SignedOut\"}\n  event sign_out_success null", js("signOut"))
        assertEquals("""resolved {"state":"SignedOut"}""", js("authStatus"))
        assertEquals("""resolved {"isSignedIn":false,"token":null}""", js("isSignedIn"))
        // The payload carries username hana and exp 1, a time long past, and the call reports hana
        // as the expired session's user.
        val expired = "e30." + Base64.getUrlEncoder().encodeToString("""{"username":"hana","exp":1}""".toByteArray()) + ".x"
        assertTrue(""""expiredSessionUserId":"hana"""" in js("""signInWithTokenServiceCredentials ["hana","$expired","x","$expired"]"""))
    }

    @Test
    fun signInWithTokenServiceCredentialsGivesTheSameMapAsIsSignedIn() {
        signIn("ivy")
        val session = session()
        js("signOut")
        val tokens = listOf("token", "refreshToken", "idToken").joinToString { "\"${session.getString(it)}\"" }
        // Signing back in with the same three tokens resolves exactly the map that isSignedIn
        // gave.
        assertEquals("resolved $session", js("""signInWithTokenServiceCredentials ["ivy",$tokens]"""))
    }

    @Test
    fun forgotPasswordThenOnlyTheNewPasswordSignsIn() {
        signIn("jon")
        js("signOut")
        // Called with a null second argument, forgotPassword resolves the masked email destination
        // and mails a code.
        val sent = js("""forgotPassword ["jon",null]""")
        assertTrue(sent.endsWith("""resolved {"deliveryDetails":{"type":"email","destination":"j***@example.com"}}"""))
        assertEquals("resolved null", js("""confirmPasswordReset ["jon","${mailed(sent)}","NewSecret2!"]"""))
        assertEquals("rejected NotAuthorizedException", code("""signIn ["jon","Secret1!"]"""))
        assertEquals("""resolved {"state":"SignedIn","userId":"jon"}""", js("""signIn ["jon","NewSecret2!"]"""))
    }

    @Test
    fun clientConfigAndConstants() {
        assertEquals("""resolved {"clientId":"PROD_APP_CLIENT_ID"}""", js("getAuthClientConfig"))
        assertTrue("update_token=update_token" in start.line("AuthManager"))
    }
}
