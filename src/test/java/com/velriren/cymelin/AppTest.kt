/*
 * Drives the app through Start's line interface and through the shared preferences under CONTEXT,
 * where the environment is stored.
 */
package com.velriren.cymelin

import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.velriren.cymelin.api.APIConfig
import com.velriren.cymelin.api.APIConfigPackage
import com.velriren.cymelin.api.CONTEXT
import com.velriren.cymelin.api.ENV_KEY
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.Permission

/** The start and the smaller modules: APIConfig, Notifications, Splash, ExtensionManager. */
@RunWith(RobolectricTestRunner::class)
class AppTest {
    private val start = Start()
    private val prefs = start.activity.getSharedPreferences(CONTEXT, 0)

    @Test
    fun environmentIsProdUnlessDevIsStored() {
        assertEquals("  {environment=prod}\n", start.line("APIConfig"))
        prefs.edit().putString(ENV_KEY, "dev").commit()
        // A new APIConfig is built after the write so that its module reflects the stored dev
        // value.
        val module = APIConfigPackage(APIConfig(start.activity)).createNativeModules(start.activity.reactContext)[0]
        assertEquals(mapOf("environment" to "dev"), (module as ReactContextBaseJavaModule).getConstants())
    }

    @Test
    fun toggleEnvironmentStoresTheOtherAndEndsTheProcess() {
        var exit: Int? = null
        // The security manager turns System.exit into an exception that records the status, so the
        // test process keeps running. The empty checkPermission lets every other check pass,
        // including removing the manager again.
        System.setSecurityManager(object : SecurityManager() {
            override fun checkPermission(perm: Permission) {}
            override fun checkExit(status: Int) = throw SecurityException().also { exit = status }
        })
        runCatching { start.line("APIConfig.toggleEnvironment") }
        System.setSecurityManager(null)
        // The stored environment flips from the default prod to dev, and the exit status is 0.
        assertEquals(0 to "dev", exit to prefs.getString(ENV_KEY, null))
    }

    @Test
    fun notificationTypes() {
        assertEquals("  {notificationTypes={endFast=END_FAST_NOTIFICATION}}\n", start.line("Notifications"))
    }

    @Test
    fun splashHideHidesTheSplash() {
        assertEquals("  true\n", start.line("device.splashShowing"))
        start.line("Splash.hide")
        assertEquals("  false\n", start.line("device.splashShowing"))
    }

    @Test
    fun getFastToEditResolvesTheExtraTheAppWasOpenedWith() {
        assertEquals("  resolved null\n", start.line("ExtensionManager.getFastToEdit"))
        // Relaunching with the extra makes getFastToEdit resolve it instead of null.
        start.line("""device.launch [{"fastToEdit":"fast-7"}]""")
        assertEquals("  resolved fast-7\n", start.line("ExtensionManager.getFastToEdit"))
    }

    @Test
    fun sendEventBroadcastsTheEventToTheWidget() {
        // The JS number 1000 arrives in the broadcast bundle as the double 1000.0.
        assertEquals("  broadcast com.cymelin.mobile.widget.event Bundle[{startTime=1000.0, type=fastStarted}]\n",
            start.line("""ExtensionManager.sendEvent [{"type":"fastStarted","startTime":1000}]"""))
    }
}
