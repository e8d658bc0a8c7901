/* Stand-in for Play services' availability check: available when its package is on the device. */
package com.google.android.gms.common

import android.app.*
import android.content.Context
import android.content.pm.PackageManager

object ConnectionResult {
    const val SUCCESS = 0
    const val SERVICE_MISSING = 1
}

class GoogleApiAvailability {
    fun isGooglePlayServicesAvailable(context: Context) = try {
        context.packageManager.getPackageInfo("com.google.android.gms", 0)
        ConnectionResult.SUCCESS
    } catch (e: PackageManager.NameNotFoundException) {
        ConnectionResult.SERVICE_MISSING
    }

    fun isUserResolvableError(errorCode: Int) = errorCode == ConnectionResult.SERVICE_MISSING

    /**
     * Here errorCode and requestCode are ignored and the button does nothing, whereas Play
     * services' dialog button starts the fix.
     */
    fun getErrorDialog(activity: Activity, errorCode: Int, requestCode: Int): Dialog? =
        AlertDialog.Builder(activity).setMessage("This app needs Google Play services.")
            .setPositiveButton("Get Google Play services", null).create()

    companion object {
        private val instance = GoogleApiAvailability()

        @JvmStatic fun getInstance() = instance
    }
}
