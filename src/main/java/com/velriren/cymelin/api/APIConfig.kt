/*
 * Persists a dev/prod environment flag and derives the region, pool ID and client ID from it when
 * constructed; toggling stores the opposite flag and ends the process, because these vals are
 * never recomputed.
 */
package com.velriren.cymelin.api

import android.content.Context
import android.content.SharedPreferences
import com.amazonaws.regions.Regions
import kotlin.system.exitProcess

const val CONTEXT = "com.velriren.cymelin.APIConfig"
const val ENV_KEY = "$CONTEXT.environment"

class APIConfig(context: Context) {

    private val sharedPrefs: SharedPreferences = context.getSharedPreferences(CONTEXT, Context.MODE_PRIVATE)

    /**
     * Must stay above the selectDevOrProd properties, since initializers run top to bottom; an
     * unset flag means "prod".
     */
    val environment: String = sharedPrefs.getString(ENV_KEY, "prod")!!
    val region: Regions = selectDevOrProd(Regions.US_EAST_1, Regions.US_EAST_2)
    val poolId: String = selectDevOrProd("us-east-1_XXXXXXXXX", "us-east-2_XXXXXXXXX")
    val clientId: String = selectDevOrProd("DEV_APP_CLIENT_ID", "PROD_APP_CLIENT_ID")

    fun <T> selectDevOrProd(dev: T, prod: T): T = if (environment == "dev") dev else prod

    fun toggleEnvironment() {
        val environment = if (this.environment == "prod") "dev" else "prod"
        sharedPrefs.edit().apply {
            putString(ENV_KEY, environment)
            commit()
        }
        // commit() writes synchronously, so the flag is saved before the process exits.
        exitProcess(0)
    }
}
