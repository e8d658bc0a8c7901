/*
 * Stand-in for the survey SDK's survey feature: d() is null while the feature is off. l() stays
 * empty, as its work can't be told from its callers.
 */
package com.instabug.survey

class d {
    fun l() {}

    companion object {
        @JvmStatic var current: d? = null

        @JvmStatic fun d(): d? = current
    }
}
