/*
 * Builds the app's single APIConfig when the process starts and registers the React Native
 * packages. The environment and auth packages both get that same config instance.
 */
package com.velriren.cymelin

import android.app.Application
import com.cymelin.googleSignin.GoogleSigninPackage
import com.cymelin.mobile.widget.event.ExtensionManagerPackage
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.velriren.cymelin.api.APIConfig
import com.velriren.cymelin.api.APIConfigPackage
import com.velriren.cymelin.auth.AuthPackage
import com.velriren.cymelin.splash.SplashPackage
import com.velriren.mobile.notifications.NotificationsPackage
import com.velriren.wearables.LXWearablesSyncPackage

class MainApplication : Application(), ReactApplication {
    /**
     * The one APIConfig, made at start and shared by the packages that need the environment.
     */
    lateinit var apiConfig: APIConfig

    override val reactNativeHost = object : ReactNativeHost(this) {
        // apiConfig is read only when React asks for the packages, which has to come after
        // onCreate has set it; earlier, the lateinit would throw.
        override fun getPackages(): List<ReactPackage> = listOf(
            APIConfigPackage(apiConfig),
            AuthPackage(apiConfig),
            SplashPackage(),
            NotificationsPackage(),
            GoogleSigninPackage(),
            ExtensionManagerPackage(),
            LXWearablesSyncPackage()
        )
    }

    override fun onCreate() {
        super.onCreate()
        apiConfig = APIConfig(this)
    }
}
